/*
 * Tests the money screen and FinanceViewModel against a SiteServer made for each test. The UI test
 * records an expense and compares the tiles with sums from the stub. The pure tests pin
 * periodRange titles and bucketLabel. The view-model tests check which summary requests go out,
 * that a late answer is dropped, and how categories and recurring expenses behave.
 */
package ru.r28.msh

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.r28.msh.data.MshRepository
import ru.r28.msh.data.Sites
import ru.r28.msh.domain.FinancePeriod
import ru.r28.msh.domain.FinancePeriod.*
import ru.r28.msh.domain.PeriodRange
import ru.r28.msh.domain.bucketLabel
import ru.r28.msh.domain.periodRange
import ru.r28.msh.stub.SiteServer
import ru.r28.msh.ui.finance.FinanceViewModel
import ru.r28.msh.ui.formatMoney

@RunWith(RobolectricTestRunner::class)
class FinanceTest {
    /**
     * close() stops the site through the driver once one exists, and directly otherwise.
     */
    private val site = SiteServer().start()
    private lateinit var app: AppDriver

    @After fun close() = if (::app.isInitialized) app.close() else site.stop()

    private fun money(x: Double) = formatMoney(x, "₽")

    @Test
    fun expenseWithNewCategoryChangesExpenseAndProfit() {
        app = AppDriver(site).login()
        val month = periodRange(MONTH, site.today(), 0)
        // The expected tiles are summed from the stub's transactions in the current month.
        val (income, expense) = listOf("income", "expense").map { type ->
            site.transactions().filter { it.type == type && it.occurredOn in month.from..month.to }.sumOf { it.amount }
        }
        // A tile's amount is the text just before its label in screen order.
        fun tile(label: String) = app.texts().let { it[it.indexOf(label) - 1] }

        app.tap("Деньги")
        app.waitFor("прибыль")
        assertEquals(money(expense), tile("расход"))
        assertEquals(money(income - expense), tile("прибыль"))

        app.tap("Новый расход")
        // Saving stays disabled for an empty amount and for 0.
        assertFalse(app.isEnabled("Записать"))
        app.type("Расход", "0")
        assertFalse(app.isEnabled("Записать"))
        app.type("Расход", "12500")
        assertTrue(app.has("12\u202F500")) // digits grouped
        // «Своя» opens the new-category field. The added category must then be tapped to choose
        // it.
        app.tap("Своя")
        app.type("Новая категория", "Обучение")
        app.tap("Добавить")
        app.tap("Обучение")
        app.tap("Записать")
        app.waitFor("Расход сохранён.")
        app.waitUntil("new totals") { tile("расход") == money(expense + 12500) }
        assertEquals(money(income - expense - 12500), tile("прибыль"))
        val category = site.state.categories.single { it.name == "Обучение" }
        assertEquals(category.id, site.transactions().single { it.amount == 12500.0 }.categoryId)
    }

    @Test
    fun periodRangesTitlesAndBucketLabels() {
        // With today a Sunday, the current week runs from Monday the 7th to Sunday the 13th.
        val today = LocalDate.of(2026, 12, 13) // a Sunday
        fun r(p: FinancePeriod, offset: Int) = periodRange(p, today, offset)
        fun range(from: String, to: String, title: String) = PeriodRange(LocalDate.parse(from), LocalDate.parse(to), title)
        assertEquals(range("2026-12-07", "2026-12-13", "Эта неделя"), r(WEEK, 0))
        assertEquals(range("2026-11-30", "2026-12-06", "Прошлая неделя"), r(WEEK, -1))
        // Older weeks are titled by dates, naming the month once when both ends share it and at
        // each end otherwise.
        assertEquals(range("2026-11-23", "2026-11-29", "23–29 ноября"), r(WEEK, -2))
        assertEquals(range("2026-10-26", "2026-11-01", "26 октября–1 ноября"), r(WEEK, -6))
        assertEquals(range("2026-12-01", "2026-12-31", "Декабрь"), r(MONTH, 0))
        // Months and quarters in an earlier year carry that year.
        assertEquals(range("2025-12-01", "2025-12-31", "Декабрь 2025"), r(MONTH, -12))
        assertEquals(range("2026-10-01", "2026-12-31", "4-й квартал"), r(QUARTER, 0))
        assertEquals(range("2025-10-01", "2025-12-31", "4-й квартал 2025"), r(QUARTER, -4))
        assertEquals(range("2026-01-01", "2026-03-31", "1-й квартал"), periodRange(QUARTER, LocalDate.of(2026, 3, 31), 0))
        assertEquals(range("2025-01-01", "2025-12-31", "2025"), r(YEAR, -1))

        assertEquals("7", bucketLabel(LocalDate.of(2026, 12, 7), "day"))
        assertEquals("2 нояб", bucketLabel(LocalDate.of(2026, 11, 2), "week"))
        assertEquals("май", bucketLabel(LocalDate.of(2026, 5, 1), "month"))
        assertEquals("сент", bucketLabel(LocalDate.of(2026, 9, 1), "month"))
    }

    /**
     * The repository logs straight into the stub, bypassing the UI. The driver supplies the looper
     * pumping used while waiting.
     */
    private fun viewModel(): FinanceViewModel {
        app = AppDriver(site)
        val repo = MshRepository(RuntimeEnvironment.getApplication())
        runBlocking { repo.login(Sites.byId("demosalon")!!, "demosalon.anna", "anna123") }
        return FinanceViewModel(repo, site.state.zone).also { loaded(it) }
    }

    private fun loaded(vm: FinanceViewModel) = app.waitUntil("loaded") { vm.state.value.let { !it.loading && it.summary != null } }

    @Test
    fun eachPeriodLoadsItsRangeAndGroupAndNeverPassesNow() {
        val vm = viewModel()
        fun lastSummary() = site.requests.last { it.startsWith("GET finance/summary") }
        val before = site.requests.size
        // Shifting forward from the current period is refused: the offset stays 0 and no request
        // is sent.
        vm.shift(1)
        assertEquals(0, vm.state.value.offset)
        assertEquals(before, site.requests.size)
        // Groups by day for week and month, by week for quarter, and by month for year.
        for ((p, group) in listOf(WEEK to "day", QUARTER to "week", YEAR to "month", MONTH to "day")) {
            vm.setPeriod(p)
            for (offset in listOf(0, -1, -2, 0)) {
                // The offsets go 0, -1, -2, then back to 0: a jump of +5 still stops at 0, never
                // past now.
                vm.shift(if (offset == 0) 5 else -1)
                loaded(vm)
                val r = periodRange(p, site.today(), offset)
                assertEquals(r, vm.state.value.range)
                assertEquals("GET finance/summary?from=${r.from}&to=${r.to}&group=$group", lastSummary())
            }
        }
    }

    @Test
    fun aLateAnswerForAnEarlierPeriodDoesNotReplaceTheNewerOne() {
        val vm = viewModel()
        val week = periodRange(WEEK, site.today(), 0)
        // Only the current week's request is delayed by 700 ms. Switching to the week and at once
        // back one makes that answer arrive after the newer one.
        site.delay = { if ("from=${week.from}&" in it) 700 else 0 }
        vm.setPeriod(WEEK)
        vm.shift(-1)
        loaded(vm)
        val end = System.currentTimeMillis() + 1500
        app.waitUntil("the late answer") { System.currentTimeMillis() > end }
        val previous = periodRange(WEEK, site.today(), -1)
        // Both the summary and the transactions must still belong to the previous week.
        assertEquals(previous.from.toString(), vm.state.value.summary!!.from)
        assertTrue(vm.state.value.transactions.all { it.date!! <= previous.to })
    }

    @Test
    fun categoriesKeptAfterReloadAndRecurringAddedThenDisabled() {
        val vm = viewModel()
        vm.addCategory("Обучение") {}
        // The stub seeds four categories, so a count of five means the new one has arrived.
        app.waitUntil("category") { vm.state.value.categories.size == 5 }
        vm.reload()
        loaded(vm)
        assertEquals(listOf("Аренда", "Расходники", "Реклама", "Прочее", "Обучение"), vm.state.value.categories.map { it.name })

        val today = site.today()
        val expense = vm.state.value.summary!!.expense
        // A 700 expense due on today's day of month, starting this month, is written at once and
        // raises the summary's expense.
        vm.saveRecurring(700.0, today.dayOfMonth, 2, "Кофе", today.withDayOfMonth(1)) {}
        app.waitUntil("added") { vm.state.value.message == "Регулярный расход добавлен." }
        val coffee = vm.state.value.recurring.single { it.note == "Кофе" }
        assertTrue(coffee.active)
        app.waitUntil("written today") { vm.state.value.summary!!.expense == expense + 700 }
        assertEquals("Кофе", vm.state.value.transactions.single { it.recurringId == coffee.id }.note)

        // Deleting only turns the recurring expense off; the one transaction already written
        // stays.
        vm.deleteRecurring(coffee.id) {}
        app.waitUntil("disabled") { vm.state.value.recurring.single { it.id == coffee.id }.active.not() }
        assertEquals("Регулярный расход выключен. Уже записанные суммы остались.", vm.state.value.message)
        assertEquals(1, site.transactions().count { it.recurringId == coffee.id })
    }
}
