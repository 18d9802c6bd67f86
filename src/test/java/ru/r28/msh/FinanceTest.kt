package ru.r28.msh

import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinanceTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    @Test
    fun explore2() {
        app.login()
        app.tap("Деньги")
        app.waitFor("прибыль")
        app.tap("Аренда кабинета")
        app.pump(300)
        println("E1 " + app.texts().dropWhile { it != "Операции" })
        app.back()
        app.tap("Воск, полоски, тальк")
        app.pump(300)
        app.screenshot("tfinance-e2")
        println("E2 " + app.texts().dropWhile { it != "Операции" })
        app.type("Расход", "5000")
        app.tap("Сохранить")
        app.waitUntil { app.has("−" + ru.r28.msh.ui.formatMoney(5000.0, "₽")) }
        println("E3 " + app.texts())
        app.pump(5000)
        app.tap("Воск, полоски, тальк")
        app.pump(300)
        val trash = app.nodes().last { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription)?.contains("Удалить") == true }
        app.host.tap(trash.boundsInRoot.center); app.pump()
        app.screenshot("tfinance-e4")
        println("E4 " + app.texts().dropWhile { it != "Операции" })
        app.tap("Удалить")
        app.waitFor("Запись удалена.")
        println("E5 " + app.texts())
        app.pump(5000)
        app.tap("Регулярные")
        app.pump(300)
        app.screenshot("tfinance-e5")
        app.waitFor("Название")
        app.type("Название", "Кофе")
        app.type("Сумма", "700")
        app.tap("1")
        app.pump(300)
        app.screenshot("tfinance-e6")
        println("E6 " + app.texts().dropWhile { it != "Регулярные расходы" })
        app.tap("1")
        app.pump(300)
        app.tap("Добавить расход")
        app.waitFor("Регулярный расход добавлен.")
        println("E7 " + app.texts().dropWhile { it != "Регулярные расходы" })
        app.tap("Выключить")
        app.waitUntil { app.has("выключен") }
        println("E8 " + app.texts().dropWhile { it != "Регулярные расходы" })
        app.back()
        println("E9 " + app.texts())
        app.site.stop()
        app.tap("Обновить")
        app.waitUntil { !app.has("Расход сохранён") }
        app.pump(3000)
        app.screenshot("tfinance-e10")
        println("E10 " + app.texts())
    }
}
