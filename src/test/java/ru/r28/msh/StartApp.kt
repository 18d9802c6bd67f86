package ru.r28.msh

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): the site stand-in on 127.0.0.1, MainActivity in Robolectric
 * pointed at it, the first screen rendered to a PNG. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = AppDriver()
        app.waitUntil { app.texts().isNotEmpty() }
        // Text shows before the screen settles; the extra half second lets later frames draw
        // before the screenshot.
        app.pump(500)
        val png = app.screenshot("start")
        println("Screen: ${png.absolutePath}")
        println("Texts on screen:")
        app.texts().forEach { println("  $it") }
        app.close()
    }
}
