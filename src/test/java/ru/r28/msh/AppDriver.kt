package ru.r28.msh

import android.os.Looper
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.r28.msh.stub.SiteServer

/**
 * Drives the app as a person would: MainActivity started by Robolectric against the site stand-in,
 * the screen read from the renderer stand-in's semantics nodes, taps sent as pointer events.
 */
class AppDriver(val site: SiteServer = SiteServer().start()) {
    /**
     * This init block sits before controller because initializers run in declaration order, so the
     * property is in place before the activity is set up.
     */
    init {
        System.setProperty("msh.site.demosalon", site.apiBase)
    }

    var controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val host: ComposeHost get() = activity.composeHost!!

    /** Closes the activity and starts a new one on the same application. */
    fun restart() {
        close(site = false)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump()
    }

    /** Runs what is due on the main looper, lets [millis] of looper time pass and draws a frame. */
    fun pump(millis: Long = 20) {
        // First runs the tasks due within millis, then draws a frame, then runs whatever that
        // frame posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        host.frame()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        // Walks every semantics owner, so nodes of dialogs and popups are found as well as those
        // of the main screen.
        host.semanticsOwners.toList().forEach { walk(it.unmergedRootSemanticsNode) }
        return out
    }

    /**
     * Joins the node's Text parts and its EditableText with spaces, so a field can be found by
     * what it currently holds.
     */
    private fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ", transform = AnnotatedString::text)

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    fun has(text: String) = texts().any { text in it }

    /** Waits (looper and real time, for the site's answers) until [check] holds. */
    fun waitUntil(what: String = "condition", seconds: Long = 15, check: () -> Boolean) {
        // The deadline is wall-clock time, because answers from the site arrive on real time, not
        // looper time.
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            pump()
            if (check()) return
            if (System.currentTimeMillis() > end) error("Timed out waiting for $what; on screen: ${texts()}")
            Thread.sleep(15)
        }
    }

    fun waitFor(text: String, seconds: Long = 15) = waitUntil("\"$text\"", seconds) { has(text) }

    private fun find(text: String, exact: Boolean): SemanticsNode {
        waitUntil("\"$text\"") { nodes().any { if (exact) it.text() == text else text in it.text() } }
        // Takes the last match in tree order, for example a dialog's node over the same text
        // beneath it.
        return nodes().last { if (exact) it.text() == text else text in it.text() }
    }

    /** Taps the centre of the last node that shows [text] (exactly, or containing it). */
    fun tap(text: String, exact: Boolean = true) {
        val node = find(text, exact)
        var scrolled = false
        // boundsInRoot is clipped by a scrolling parent; positionInRoot is not.
        val y = node.positionInRoot.y + node.size.height / 2
        // The node is off-screen if its middle lies below the bottom 8 px, or partly hidden if its
        // clipped height is less than its full height.
        if (y > host.height - 8 || node.boundsInRoot.height < node.size.height) {
            var p: SemanticsNode? = node
            while (p != null && p.config.getOrNull(SemanticsActions.ScrollBy) == null) p = p.parent
            // Scrolls by the distance from the node's middle to the screen's middle. Only the
            // nearest scrollable ancestor is used.
            p?.config?.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, y - host.height / 2)
            scrolled = p != null
        }
        val target = if (!scrolled) node else {
            // The scroll is animated on real time and runs on past the list's end; a tap while it
            // runs would only stop it.
            val end = System.currentTimeMillis() + 1000
            waitUntil("scroll to \"$text\"") { System.currentTimeMillis() > end }
            // Looks the node up again, since its position changed with the scroll.
            find(text, exact)
        }
        host.tap(target.boundsInRoot.center)
        pump()
    }

    /** Taps at a point of the screen. */
    fun tapAt(x: Float, y: Float) {
        host.tap(Offset(x, y))
        pump()
    }

    /** Sets the text of the first editable field after the node that shows [label]; false if it never shows. */
    fun type(label: String, value: String): Boolean {
        find(label, exact = false)
        val all = nodes()
        val from = all.indexOfFirst { label in it.text() }
        // A placeholder is a node inside its field: the field is then an ancestor.
        val id = (generateSequence(all[from]) { it.parent } + all.drop(from))
            .first { it.config.getOrNull(SemanticsActions.SetText) != null }.id
        // A first set can be lost while the screen settles: set again until the field shows it
        // (grouped digits, or as many dots when masked), three times at most (a field may filter).
        var tries = 0
        var shows = false
        waitUntil("\"$value\" after \"$label\"") {
            val field = nodes().first { it.id == id }
            val shown = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
            shows = shown.filterNot(Char::isWhitespace) == value.filterNot(Char::isWhitespace) ||
                (shown.length == value.length && shown.all { it == '\u2022' })
            if (!shows && tries < 3) field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value)).also { tries++ }
            shows || tries == 3
        }
        return shows
    }

    fun isEnabled(text: String): Boolean {
        var p: SemanticsNode? = find(text, exact = true)
        while (p != null && p.config.getOrNull(SemanticsActions.OnClick) == null) p = p.parent
        // Enabled means the nearest clickable ancestor has no Disabled mark. A text with no
        // clickable ancestor counts as disabled.
        return p != null && p.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    fun back() {
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        pump()
    }

    fun screenshot(name: String): File {
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.writeBytes(host.render())
        return file
    }

    /** Ends the activity from whatever state a test left it in (its scene closes with it). */
    fun close(site: Boolean = true) {
        val state = activity.lifecycle.currentState
        // The state is read once, and each step is taken only if the activity has reached it, so a
        // half-started activity still ends cleanly.
        if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
        if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
        if (!activity.isDestroyed) controller.destroy()
        if (site) this.site.stop()
    }

    /**
     * Welcome → the login form. Now and then a new scene of the renderer stand-in does not take the
     * view model's state: the activity is then started anew.
     */
    fun loginForm(): AppDriver {
        tap("Продолжить")
        repeat(3) {
            // Typing "-" proves the field takes input; it is then emptied for the caller.
            if (type("Логин", "-")) {
                type("Логин", "")
                return this
            }
            restart()
        }
        return this
    }

    /** Welcome → login form → main screen as the seeded staff member. */
    fun login(login: String = "demosalon.anna", password: String = "anna123"): AppDriver {
        loginForm()
        repeat(3) {
            waitUntil("login form or main screen") { has("Войти") || has("Анна") }
            if (has("Анна")) return this
            type("Логин", login)
            type("Пароль", password)
            tap("Войти")
            // Waits 8 s rather than the full 15, so that restarts are still possible. The final
            // waitFor below fails with the screen's texts.
            if (runCatching { waitFor("Анна", 8) }.isSuccess) return this
            restart()
        }
        waitFor("Анна")
        return this
    }
}
