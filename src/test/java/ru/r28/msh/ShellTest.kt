/*
 * Robolectric tests of the signed-in shell, each driving one AppDriver that is closed after every
 * test. They tap through the bottom tabs and check the top bar's title and, in a rendered frame,
 * which tab icon is filled. They also cover the refresh button, which hits orders, finance summary
 * and clients together, and the offline banner over cached bookings. The last two tests check that
 * orders refresh once a minute only while the activity is resumed, and that the notification
 * permission is requested only once.
 */
package ru.r28.msh

import android.Manifest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.time.ZoneId
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.r28.msh.ui.MainTab
import ru.r28.msh.ui.formatUpdatedAt

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    /**
     * Reads the first Text entry of a node's semantics, or null when the node has none.
     */
    private fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text

    /** The label of [tab] in the bottom bar (inside a selectable item). */
    private fun label(tab: MainTab) = app.nodes().last { n ->
        text(n) == tab.title && generateSequence(n.parent) { it.parent }.any { SemanticsProperties.Selected in it.config }
    }

    /** Whether the icon above the tab's label is filled: going up its middle, the first run of ink is long. */
    private fun filledIcon(shot: BufferedImage, tab: MainTab): Boolean {
        // Uses `last`, so it throws when no tab label with a selectable ancestor is on screen.
        val b = label(tab).boundsInRoot
        val x = b.center.x.toInt()
        // The row just above the label is taken as the bar's background colour at the label's
        // centre column.
        val bg = shot.getRGB(x, b.top.toInt() - 1)
        // Walks upward from that row to the top, skipping background pixels until the first
        // differing one, then keeps only that unbroken run of differing pixels.
        val ink = (b.top.toInt() - 1 downTo 0).map { shot.getRGB(x, it) != bg }.dropWhile { !it }.takeWhile { it }
        // For a label 40 px high, a run of 24 differing pixels counts as filled (24 > 20), while a
        // 3-pixel outline stroke does not.
        return ink.size > b.height / 2
    }

    @Test
    fun tabsRefreshAndOfflineBannerOverCachedBookings() {
        app.login()
        app.waitFor("Мария Иванова")
        // Visits every tab from the last entry to the first, and checks title and icons after each
        // tap.
        for (tab in MainTab.entries.reversed()) {
            label(tab).boundsInRoot.center.let { app.tapAt(it.x, it.y) }
            // The wait is on the wall clock, so the icon pixels are read only after the ripple is
            // gone.
            val faded = System.currentTimeMillis() + 1000 // the tap's ripple fades (on real time)
            app.waitUntil("ripple faded") { System.currentTimeMillis() > faded }
            // The top bar shows the tab's title; only that tab's icon is filled.
            assertEquals(tab.title, app.nodes().filter { n -> MainTab.entries.any { it.title == text(n) } }.minBy { it.boundsInRoot.top }.let(::text))
            // Renders a fresh frame as PNG and decodes it, so the pixel checks see the screen
            // after the tap.
            val shot = ImageIO.read(ByteArrayInputStream(app.host.render()))
            // Each tab's icon must be filled exactly when it is the tab just tapped.
            MainTab.entries.forEach { assertEquals("$tab shown, icon of $it", it == tab, filledIcon(shot, it)) }
        }

        // "Обновить" refreshes bookings, money and clients at once.
        app.site.requests.clear()
        // The request log was cleared just before, so only this tap's requests count; the three
        // prefixes may arrive in any order.
        app.tap("Обновить")
        app.waitUntil("all three refreshed") {
            listOf("GET orders", "GET finance/summary", "GET clients").all { p -> app.site.requests.any { it.startsWith(p) } }
        }

        // With the site stopped the refresh fails, and the banner must name the time of the cached
        // snapshot.
        app.site.stop()
        app.tap("Обновить")
        app.waitFor("Нет связи с сайтом")
        // `!!` makes the test fail here if the repository holds no snapshot.
        val at = formatUpdatedAt(app.activity.container().repository.snapshot.value!!.fetchedAtMillis, ZoneId.systemDefault())
        assertTrue(app.has("Показаны данные на $at."))
        assertTrue(app.has("Мария Иванова"))

        // Once the site is back, a refresh removes the banner while the cached booking stays
        // shown.
        app.site.start()
        app.tap("Обновить")
        app.waitUntil("the banner to go") { !app.has("Показаны данные на") }
        assertTrue(app.has("Мария Иванова"))
    }

    /**
     * Reaches the app's container by casting the application to MshApp.
     */
    private fun MainActivity.container() = (application as MshApp).container

    @Test
    fun ordersRefreshEveryMinuteOnlyWhileResumed() {
        app.login()
        // Counts every request so far whose line starts with "GET orders".
        fun orders() = app.site.requests.count { it.startsWith("GET orders") }
        app.waitUntil("the first refresh") { orders() > 0 }
        // The baseline is read only after a 300 ms real wait and a pump, so the later comparison
        // sees requests from the minute's advance alone.
        Thread.sleep(300)
        app.pump()
        val first = orders()
        app.pump(60_000)
        app.waitUntil("a refresh a minute later") { orders() > first }

        // While paused, three minutes of pumping plus a real wait must add no orders request.
        app.controller.pause()
        val paused = orders()
        app.pump(180_000)
        Thread.sleep(300)
        app.pump()
        assertEquals(paused, orders())

        // Resuming must bring a refresh without any wait on the clock.
        app.controller.resume()
        app.waitUntil("a refresh on resume") { orders() > paused }
    }

    @Test
    fun notificationPermissionIsAskedOnceOnTheFirstMainScreen() {
        app.loginForm()
        app.waitFor("Войти")
        // Nothing may be asked for while only the login form is shown.
        assertNull(shadowOf(app.activity).lastRequestedPermission)
        app.type("Логин", "demosalon.anna")
        app.type("Пароль", "anna123")
        app.tap("Войти")
        app.waitFor("Анна")
        // The list compare requires exactly one permission, POST_NOTIFICATIONS, to be requested
        // after the first main screen appears.
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(app.activity).lastRequestedPermission?.requestedPermissions?.toList(),
        )
        // After a restart the new activity reaches the main screen without requesting anything
        // again.
        app.restart()
        app.waitFor("Анна")
        assertNull(shadowOf(app.activity).lastRequestedPermission)
    }
}
