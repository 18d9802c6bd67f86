/*
 * Robolectric tests of login and of keeping the session, run through the app's screens with
 * AppDriver and straight through MshRepository, both against a local SiteServer stub. Each test
 * instance starts its own stub and sets the system property "msh.site.demosalon" to the stub's
 * apiBase before any driver or repository exists, so the demosalon logins reach it. The UI tests
 * check when the button is enabled, the messages shown and where they sit. The repository tests
 * build fresh MshRepository instances on the same application context to see what was kept in
 * files and which failures clear it.
 */
package ru.r28.msh

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.r28.msh.data.ApiException
import ru.r28.msh.data.MshRepository
import ru.r28.msh.data.SecureStore
import ru.r28.msh.data.SessionStore
import ru.r28.msh.data.Sites
import ru.r28.msh.stub.SiteServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Set in the initializer, so the property is in place before open or loggedIn creates anything
     * that looks the site up.
     */
    private val site = SiteServer().start().also { System.setProperty("msh.site.demosalon", it.apiBase) }
    /**
     * Stays null in tests that use only the repository; close then skips it and only stops the
     * stub.
     */
    private var app: AppDriver? = null
    private val ctx get() = RuntimeEnvironment.getApplication()

    @After fun close() {
        app?.close()
        site.stop()
    }

    /**
     * Keeps the driver so close can shut it after the test.
     */
    private fun open() = AppDriver(site).also { app = it }

    /**
     * Logs in with the stub's known account; the !! throws if Sites.forLogin finds no site for the
     * login.
     */
    private suspend fun loggedIn() = MshRepository(ctx).apply {
        login(Sites.forLogin("demosalon.anna")!!, "demosalon.anna", "anna123")
    }

    @Test
    fun loginOpensMainScreenWithSiteAndStaffThenLogoutReturnsToLogin() {
        val app = open()
        app.loginForm()
        // With both fields empty the button is disabled.
        assertFalse(app.isEnabled("Войти"))
        // Any case and spaces around the login, as Sites.forLogin allows.
        app.type("Логин", "  DemoSalon.Anna ")
        // Still disabled with only the login filled, so the password is required too.
        assertFalse(app.isEnabled("Войти"))
        app.type("Пароль", "anna123")
        app.tap("Войти")
        app.waitFor("DemoSalon · Анна")
        // The stub issued exactly one token for this login.
        assertEquals(1, site.tokens().size)
        app.tap("Выйти")
        assertTrue(app.has("Войти"))
        // The screen is back at once, but the stub may drop the token later, so this polls instead
        // of asserting.
        app.waitUntil("the site to forget the token") { site.tokens().isEmpty() }
    }

    @Test
    fun unknownSiteAsksNothingAndWrongPasswordShowsSiteMessageUnderPassword() {
        val app = open()
        app.loginForm()
        app.type("Логин", "other.anna")
        app.type("Пароль", "anna123")
        app.tap("Войти")
        app.waitFor("Сайт для этого логина не найден")
        // An unknown site fails before any network call: the stub recorded no request at all.
        assertTrue(site.requests.isEmpty())

        app.type("Логин", "demosalon.anna")
        app.type("Пароль", "wrong")
        app.tap("Войти")
        app.waitFor("Неверный логин или пароль.")
        val nodes = app.nodes()
        // The text fields are the nodes with a SetText action, taken in order as login then
        // password; destructuring throws if fewer than two are found.
        val (login, password) = nodes.filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val error = nodes.last { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == "Неверный логин или пароль." }
        // The error is laid out below the field: its top is at or under the password field's
        // bottom.
        assertTrue(error.boundsInRoot.top >= password.boundsInRoot.bottom)
        // What was typed stays in the fields (the password shows masked, as many dots).
        assertEquals("demosalon.anna", login.config[SemanticsProperties.EditableText].text)
        // "wrong" has 5 characters, so the masked field still holds 5.
        assertEquals(5, password.config[SemanticsProperties.EditableText].length)
    }

    @Test
    fun sessionIsKeptInFilesAndOnlyUnauthorizedDropsIt() = runBlocking {
        val repo = loggedIn()
        val cached = repo.refreshOrders()
        // A new repository on the same context reads back the session and the orders cached by
        // refreshOrders.
        val restored = MshRepository(ctx)
        assertEquals(repo.session.value, restored.session.value)
        assertEquals(cached, restored.snapshot.value)

        // A 401 with another code keeps the session and the cached orders.
        val other = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path answers 401 with the error code "forbidden".
        other.createContext("/") { ex ->
            val body = """{"error":{"code":"forbidden","message":"Нет доступа."}}""".toByteArray()
            ex.sendResponseHeaders(401, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        other.start()
        val session = repo.session.value!!
        // Rewrites the stored session so that only its apiBase points at this server, making the
        // next repository send its requests there.
        SessionStore(ctx, SecureStore(ctx))
            .save(session.copy(site = session.site.copy(apiBase = "http://127.0.0.1:${other.address.port}/")))
        val elsewhere = MshRepository(ctx)
        // If refreshOrders does not throw an ApiException, the cast fails and so does the test.
        assertEquals("forbidden", (runCatching { elsewhere.refreshOrders() }.exceptionOrNull() as ApiException).code)
        other.stop(0)
        assertNotNull(elsewhere.session.value)
        assertEquals(cached, elsewhere.snapshot.value)

        // The site no longer knows the token: 401 "unauthorized" drops the session and the cache.
        synchronized(site.state) { site.state.tokens.clear() }
        assertTrue((runCatching { repo.refreshOrders() }.exceptionOrNull() as ApiException).isSessionExpired)
        assertNull(repo.session.value)
        assertNull(repo.snapshot.value)
        // The drop reaches the files too: a new repository starts with no session.
        assertNull(MshRepository(ctx).session.value)
    }

    @Test
    fun logoutTakesEffectAtOnceEvenWhenSiteCannotBeReached() = runBlocking {
        val repo = loggedIn()
        // The stub is stopped first, so any request logout makes cannot succeed; the session is
        // still gone locally and in files.
        site.stop()
        repo.logout()
        assertNull(repo.session.value)
        assertNull(MshRepository(ctx).session.value)
    }
}
