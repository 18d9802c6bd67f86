package ru.r28.msh

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TordersScratchTest {
    private val app = AppDriver()
    @After fun close() = app.close()

    private fun dump(tag: String) {
        app.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Подтвердить" } == true }
            .forEach { println("$tag node ${it.id} bounds=${it.boundsInRoot} pos=${it.positionInRoot} size=${it.size}") }
        println("$tag host h=${app.host.height}")
    }

    @Test
    fun look() {
        app.login()
        app.waitFor("Ждёт подтверждения · 4")
        dump("before")
        app.screenshot("torders-a")
        app.tap("Подтвердить")
        dump("after")
        app.screenshot("torders-b")
        app.pump(1000)
        println("TEXTS " + app.texts())
    }
}
