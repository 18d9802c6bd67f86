/*
 * Checks that a fresh install opens on the welcome screen and that Продолжить leads to the login
 * form. After a restart, the login form comes first and Продолжить is nowhere on screen.
 */
package ru.r28.msh

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    @Test
    fun freshInstallShowsWelcomeThenLoginAndWelcomeNeverReturns() {
        app.waitFor("Продолжить")
        app.screenshot("welcome")
        app.tap("Продолжить")
        app.waitFor("Войти")
        assertFalse(app.has("Продолжить"))
        app.restart()
        app.waitFor("Войти")
        assertTrue(app.texts().none { it == "Продолжить" })
    }
}
