package ru.r28.msh

import androidx.compose.ui.semantics.SemanticsActions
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

    private fun last() = app.nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Подтвердить" } == true }

    @Test
    fun look() {
        app.login()
        app.waitFor("Ждёт подтверждения · 4")
        val node = last()
        var p = node.parent
        while (p != null && p.config.getOrNull(SemanticsActions.ScrollBy) == null) p = p.parent
        p!!.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 800f)
        val t0 = System.currentTimeMillis()
        repeat(40) {
            app.pump()
            println("T ${System.currentTimeMillis() - t0} ${last().boundsInRoot}")
            Thread.sleep(15)
        }
    }
}
