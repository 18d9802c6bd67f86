package ru.r28.msh

import androidx.activity.compose.setContent
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.r28.msh.data.Client
import ru.r28.msh.data.Interval
import ru.r28.msh.data.Order
import ru.r28.msh.data.Payment
import ru.r28.msh.data.Session
import ru.r28.msh.data.SiteEntry
import ru.r28.msh.data.SiteMeta
import ru.r28.msh.data.Staff
import ru.r28.msh.data.Status
import ru.r28.msh.data.mshJson
import ru.r28.msh.ui.formatDayRubric
import ru.r28.msh.ui.formatMoney
import ru.r28.msh.ui.theme.MSHTheme
import ru.r28.msh.ui.today.TodayContent

@RunWith(RobolectricTestRunner::class)
class TodayTest {
    private val app = AppDriver()
    private val site = app.site

    @After fun close() = app.close()

    /**
     * Gives the text right after a label in screen order. A missing label gives index -1, so the
     * first text is returned rather than an error.
     */
    private fun List<String>.after(label: String) = this[indexOf(label) + 1]

    @Test
    fun todayShowsTilesAndAwaitingRequestsThatAreConfirmedAndDeclined() {
        // Today's tiles leave out canceled bookings. Awaiting requests are the NEW ones from today
        // on, ordered by first start as the block lists them.
        val today = site.bookings().filter { it.date == site.today() && it.status != Status.CANCELED }
        val awaiting = site.bookings().filter { it.status == Status.NEW && it.date >= site.today() }
            .sortedBy { it.intervals.first().start }
        val n = awaiting.size
        app.login()
        app.waitFor("Ждёт подтверждения · $n")
        val texts = app.texts()
        assertEquals(today.size.toString(), texts.after("Записей"))
        assertEquals(formatMoney(today.sumOf { site.state.shownAmount(it) }, "₽"), texts.after("На сумму"))

        // The test relies on the last Подтвердить button belonging to the latest request,
        // awaiting[n - 1].
        app.tap("Подтвердить") // the last request of the block
        app.waitFor("Запись подтверждена.")
        app.waitFor("Ждёт подтверждения · ${n - 1}")
        assertEquals(Status.CONFIRMED, site.booking(awaiting[n - 1].id).status)

        app.pump(5000) // the snackbar goes
        // The first Отклонить opens the dialog, and the second tap hits the dialog's button of the
        // same text.
        app.tap("Отклонить")
        app.waitFor("Отклонить заявку?")
        app.tap("Отклонить")
        app.waitFor("Запись отменена.")
        app.waitFor("Ждёт подтверждения · ${n - 2}")
        // With the confirmed request gone from the block, the last one left is awaiting[n - 2].
        assertEquals(Status.CANCELED, site.booking(awaiting[n - 2].id).status)
        assertEquals(n - 2, site.bookings().count { it.status == Status.NEW && it.date >= site.today() })
    }

    private val session by lazy {
        Session(SiteEntry("demosalon", "DemoSalon", site.apiBase), "", Staff(1, "demosalon.anna", "Анна"),
            mshJson.decodeFromJsonElement(SiteMeta.serializer(), site.state.meta))
    }

    /**
     * Builds one interval on `day` from the two times. The client phone ends in the id, so
     * single-digit ids keep it well formed. A paid amount becomes a cash payment.
     */
    private fun order(id: Int, status: String, day: LocalDate, from: String, to: String, total: Double, paid: Double? = null) =
        Order(id, status, Client("Клиент $id", "+7 900 000-00-0$id"), listOf(Interval("${day}T$from", "${day}T$to")),
            total = total, paid = paid?.let { Payment(it, "cash") })

    /**
     * Replaces the activity's content with TodayContent and no-op callbacks, pumps once, and
     * returns the texts in screen order.
     */
    private fun show(orders: List<Order>, now: LocalDateTime): List<String> {
        app.activity.setContent { MSHTheme { TodayContent(session, orders, now, {}, {}, {}, {}, {}) } }
        app.pump()
        return app.texts()
    }

    /**
     * At 12:30 the count is 3 because the canceled order is left out. The sum is 800 + 2000 + 500
     * = 3300, so a paid amount replaces its order's total.
     */
    @Test
    fun nextVisitSkipsCancelledAndEndedAndSumTakesPaidAmounts() {
        val d = LocalDate.of(2026, 3, 4)
        val orders = listOf(
            order(1, Status.DONE, d, "10:00", "11:00", 1000.0, paid = 800.0),
            order(2, Status.CANCELED, d, "12:00", "13:00", 3000.0),
            order(3, Status.CONFIRMED, d, "13:00", "14:00", 2000.0),
            order(4, Status.NEW, d, "15:00", "16:00", 500.0),
        )
        var t = show(orders, d.atTime(12, 30))
        assertEquals("3", t.after("Записей"))
        assertEquals(formatMoney(3300.0, "₽"), t.after("На сумму"))
        // The canceled 12:00–13:00 visit would be running at 12:30, yet the next visit shown is
        // order 3, 30 minutes ahead.
        assertEquals(listOf("Следующая запись", "13:00", "–14:00 · через 30 мин"), t.subList(t.indexOf("Следующая запись"), t.indexOf("Следующая запись") + 3))
        assertFalse(t.contains("Клиент 2"))

        t = show(orders, d.atTime(13, 10))
        assertEquals(listOf("Идёт сейчас", "13:00", "–14:00 · идёт", "Клиент 3"), t.subList(t.indexOf("Идёт сейчас"), t.indexOf("Идёт сейчас") + 4))

        // At 14:00 order 3 has just ended. A visit ending exactly now is no longer current, so
        // order 4 shows, 1 h ahead.
        t = show(orders, d.atTime(14, 0))
        assertEquals(listOf("Следующая запись", "15:00", "–16:00 · через 1 ч", "Клиент 4"), t.subList(t.indexOf("Следующая запись"), t.indexOf("Следующая запись") + 4))

        // At 16:00 every visit has ended, so neither block appears.
        t = show(orders, d.atTime(16, 0))
        assertFalse(t.contains("Следующая запись") || t.contains("Идёт сейчас"))
    }

    @Test
    fun emptyDayShowsEmptyTextAndNearestLaterBooking() {
        val d = LocalDate.of(2026, 3, 4)
        // Only a canceled booking falls today, and the DONE one lies in the past, so both tiles
        // are zero.
        var t = show(listOf(
            order(1, Status.CANCELED, d, "12:00", "13:00", 3000.0),
            order(2, Status.DONE, d.minusDays(1), "12:00", "13:00", 900.0, paid = 900.0),
            order(3, Status.CONFIRMED, d.plusDays(3), "11:00", "12:00", 700.0),
            order(4, Status.CONFIRMED, d.plusDays(2), "16:00", "17:00", 1500.0),
        ), d.atTime(9, 0))
        assertEquals("0", t.after("Записей"))
        assertEquals(formatMoney(0.0, "₽"), t.after("На сумму"))
        assertTrue(t.contains("На сегодня записей нет"))
        // The nearest later booking is the one two days ahead, not the one three days ahead, even
        // though that one is listed first.
        assertEquals(listOf("Ближайшая · " + formatDayRubric(d.plusDays(2), d), "16:00–17:00"),
            t.subList(t.indexOf("На сегодня записей нет") + 1, t.indexOf("На сегодня записей нет") + 3))
        assertFalse(t.any { it.startsWith("Ждёт подтверждения") || it == "Клиент 3" })

        // With no orders at all, the empty text is the longer sentence about new requests.
        t = show(emptyList(), d.atTime(9, 0))
        assertTrue(t.contains("На сегодня записей нет. Новые заявки с сайта появятся здесь сами"))
    }
}
