/*
 * Tests of the orders screen, its ViewModel and its state. The AppDriver made per test supplies
 * both the UI driver and its stub site. One UI test opens the earliest upcoming confirmed booking,
 * checks the contact intents, marks it done with a card payment and checks the site's status,
 * payment and income record and the order of the finished list. The other tests work without the
 * full screen: OrdersUiState filtering over hand-made orders, DoneDialogContent hosted on its own,
 * and OrdersViewModel against a repository logged in directly.
 */
package ru.r28.msh

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.r28.msh.data.Client
import ru.r28.msh.data.Interval
import ru.r28.msh.data.MshRepository
import ru.r28.msh.data.Order
import ru.r28.msh.data.SiteMeta
import ru.r28.msh.data.Sites
import ru.r28.msh.data.Status
import ru.r28.msh.data.mshJson
import ru.r28.msh.stub.Paid
import ru.r28.msh.ui.formatDayRubric
import ru.r28.msh.ui.formatMoney
import ru.r28.msh.ui.orders.DoneDialogContent
import ru.r28.msh.ui.orders.OrderFilter
import ru.r28.msh.ui.orders.OrdersUiState
import ru.r28.msh.ui.orders.OrdersViewModel
import ru.r28.msh.ui.theme.MSHTheme

@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    private val app = AppDriver()
    private val site = app.site

    @After fun close() = app.close()

    @Test
    fun confirmedBookingMarkedDoneWithOtherAmountMovesToFinishedAndIncome() {
        // The earliest-starting confirmed booking from today on, compared by full date and time;
        // minBy throws if the stub has none.
        val b = site.bookings().filter { it.status == Status.CONFIRMED && it.date >= site.today() }
            .minBy { it.intervals.first().start }
        val hm = DateTimeFormatter.ofPattern("HH:mm")
        // The row label runs from the first interval's start to the last one's end, e.g.
        // "15:00–16:00"; tapping it opens the booking.
        val time = "${b.intervals.first().start.format(hm)}–${b.intervals.last().end.format(hm)}"
        app.login()
        app.tap("Записи")
        app.tap(time)
        app.waitFor("Не внесена")
        val phone = site.state.client(b.clientId).phone.filter { it.isDigit() }
        for ((button, uri) in listOf("Звонок" to "tel:+$phone", "WhatsApp" to "https://wa.me/$phone", "Telegram" to "https://t.me/+$phone")) {
            app.tap(button)
            // Robolectric records each started activity; nextStartedActivity returns them one by
            // one, so each button must start exactly the expected URI.
            assertEquals(uri, shadowOf(app.activity).nextStartedActivity.data.toString())
        }

        app.tap("Выполнено")
        app.type("Фактическая сумма", "4200")
        app.tap("Карта")
        app.tap("Сохранить")
        app.waitFor("Запись отмечена как выполненная.")
        // The paid amount is shown with the currency, followed by the chosen method's label.
        app.waitFor(formatMoney(4200.0, "₽") + " · Карта")
        assertTrue(app.has("Выполнена"))
        assertEquals(Status.DONE, site.booking(b.id).status)
        // The "Карта" choice reaches the site as method "card".
        assertEquals(Paid(4200.0, "card"), site.booking(b.id).paid)
        // single also proves that exactly one transaction is linked to the order.
        val income = site.transactions().single { it.orderId == b.id }
        assertEquals("income" to 4200.0, income.type to income.amount)

        app.back()
        app.tap("Завершённые")
        // The heading for today's group, upper-cased as the list shows it.
        val today = formatDayRubric(site.today(), site.today()).uppercase()
        app.waitFor(today)
        // Finished days newest first, and in a day the later visit first.
        val t = app.texts()
        // Only these four texts are kept, in screen order with repeats removed, so the other rows
        // do not affect the check.
        val rows = listOf(today, time, "10:00–11:00", formatDayRubric(site.today().minusDays(1), site.today()).uppercase())
        assertEquals(rows, t.filter { it in rows }.distinct())
    }

    /**
     * Each order runs from its start to 23:00 on its day and totals 1000.
     */
    private fun order(id: Int, status: String, day: LocalDate, from: String) =
        Order(id, status, Client("Клиент $id", ""), listOf(Interval("${day}T$from", "${day}T23:00")), total = 1000.0)

    @Test
    fun filtersCountsAndOrder() {
        val d = LocalDate.of(2026, 3, 4)
        val state = OrdersUiState(listOf(
            order(1, Status.NEW, d.plusDays(1), "10:00"),
            order(2, Status.CONFIRMED, d, "12:00"),
            order(3, Status.DONE, d.minusDays(1), "12:00"),
            order(4, Status.DONE, d, "09:00"),
            order(5, Status.CANCELED, d, "11:00"),
            order(6, Status.NEW, d, "08:00"),
            order(7, Status.CANCELED, d.minusDays(2), "11:00"),
        ))
        // One list of visible ids per OrderFilter entry, in the entries' declared order.
        val ids = OrderFilter.entries.map { f -> state.copy(filter = f).visible.map { it.id } }
        // Worked out from the seven orders: the first filter keeps new and confirmed by day and
        // time (6 at 08:00 and 2 at 12:00 on d, then 1 on d+1), the second keeps new only (6, 1),
        // the third keeps done with the newest day first (4, 3), the fourth keeps canceled (5 on
        // d, 7 on d−2).
        assertEquals(listOf(listOf(6, 2, 1), listOf(6, 1), listOf(4, 3), listOf(5, 7)), ids)
        // Orders 1 and 6 are the two new ones.
        assertEquals(2, state.counts.newCount)
    }

    @Test
    fun doneDialogTakesCommaAmountAndBlocksEmptyOrText() {
        // Decodes the stub's site meta, so the dialog gets the payment methods the stub offers.
        val meta = mshJson.decodeFromJsonElement(SiteMeta.serializer(), site.state.meta)
        val order = Order(1, Status.CONFIRMED, Client("Вера", ""), listOf(Interval("2026-03-04T10:00", "2026-03-04T11:00")), total = 1500.0)
        var saved: Pair<Double, String>? = null
        // Hosts only the dialog; the save callback records the amount and method passed to it.
        app.activity.setContent { MSHTheme { Column { DoneDialogContent(order, meta, {}, { a, m -> saved = a to m }) } } }
        app.pump()
        assertTrue(app.has("1\u202F500")) // the total, digits grouped
        // Both an empty amount and a non-numeric one keep Save disabled.
        for (bad in listOf("", "сто")) {
            app.type("Фактическая сумма", bad)
            assertFalse(app.isEnabled("Сохранить"))
        }
        app.type("Фактическая сумма", "1500,5")
        app.tap("Перевод")
        app.tap("Сохранить")
        // The comma is taken as a decimal point, giving 1500.5, and "Перевод" reaches the callback
        // as "transfer".
        assertEquals(1500.5 to "transfer", saved)
    }

    @Test
    fun cancelMessageFollowsTheSiteAnswerAndBusyDropsASecondChange() {
        val repo = MshRepository(RuntimeEnvironment.getApplication())
        runBlocking { repo.login(Sites.byId("demosalon")!!, "demosalon.anna", "anna123") }
        val vm = OrdersViewModel(repo)
        // Waits until the first load has finished and brought orders.
        app.waitUntil("orders") { vm.state.value.orders.isNotEmpty() && !vm.state.value.loading }
        val fresh = vm.state.value.orders.filter { it.status == Status.NEW }
        val withEmail = fresh.first { it.client.email.isNotBlank() }
        val noEmail = fresh.first { it.client.email.isBlank() }

        vm.changeStatus(withEmail, Status.CANCELED)
        vm.changeStatus(noEmail, Status.CANCELED) // dropped: the first is still running
        // Waits for the result of the first change only.
        app.waitUntil("message") { vm.state.value.message != null }
        assertEquals("Запись отменена. Клиенту отправлено письмо.", vm.state.value.message)
        // The second change never reached the stub.
        assertEquals(Status.NEW, site.booking(noEmail.id).status)
        // The ViewModel's list is updated in place to the new status.
        assertEquals(Status.CANCELED, vm.state.value.orders.first { it.id == withEmail.id }.status)

        // Clears the message, so the next wait sees the second change's own message.
        vm.messageShown()
        vm.changeStatus(noEmail, Status.CANCELED)
        app.waitUntil("message") { vm.state.value.message != null }
        assertEquals("Запись отменена. У клиента нет email, письмо не отправлялось.", vm.state.value.message)
        assertEquals(Status.CANCELED, site.booking(noEmail.id).status)
    }
}
