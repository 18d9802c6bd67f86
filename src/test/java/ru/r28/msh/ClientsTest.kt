/*
 * Tests the clients screens end to end against the site stub, and tests the pure client helpers
 * directly. The first test searches, opens a card, checks the call intent, then saves edits with
 * the site down and again once it is back. It checks both the stub's stored record and the screen.
 */
package ru.r28.msh

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.r28.msh.data.ClientSummary
import ru.r28.msh.domain.ClientFilter
import ru.r28.msh.domain.filterClients
import ru.r28.msh.domain.lastVisitText
import ru.r28.msh.domain.plural
import ru.r28.msh.ui.clients.ClientsUiState
import ru.r28.msh.ui.clients.nextVisitText

@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    /**
     * The driver is created lazily, so helper-only tests never start an activity or a site.
     * close() checks isInitialized for the same reason.
     */
    private val started = lazy { AppDriver() }
    private val app by started

    @After fun close() { if (started.isInitialized()) app.close() }

    /** Taps an icon button by its content description. */
    private fun tapIcon(description: String) {
        // Fails with NoSuchElementException when no node has that description, because it does not
        // wait the way AppDriver.tap does.
        val node = app.nodes().last { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }
        app.tapAt(node.boundsInRoot.center.x, node.boundsInRoot.center.y)
    }

    @Test
    fun searchedClientCardEditedNotesAndTagsAreSavedOnSiteAndShown() {
        // elena is the stub's own record, so the later asserts read what the site stored.
        val elena = app.site.state.clients.single { it.name == "Елена Смирнова" }
        app.login()
        app.tap("Клиенты")
        app.waitFor("Мария Иванова")
        app.type("Имя или телефон", "Зоя")
        app.waitFor("Никого не нашлось")
        app.type("Зоя", "(924) 555") // the field now shows its text, not the placeholder
        // Phone digits typed with brackets and spaces still find the client. The wait ends only
        // once the other client is gone as well.
        app.waitUntil("only Елена") { !app.has("Мария Иванова") && app.has(elena.name) }

        app.tap(elena.name)
        app.waitFor("Подмышки")
        assertTrue(app.has("Ближайшая запись") && app.has(elena.allergies))
        // The tile «1 отмена» and the cancelled visit in the history.
        assertEquals(2, app.texts().count { it == "отмена" })
        tapIcon("Позвонить")
        // The call button must start an activity whose data is a tel: URI of the phone, digits
        // only.
        assertEquals("tel:+79245551230", shadowOf(app.activity).nextStartedActivity.data.toString())
        tapIcon("Назад")
        app.waitUntil("the list") { !app.has("Править") }
        app.tap(elena.name)

        app.tap("Править")
        app.type("Имя", " ")
        assertFalse(app.isEnabled("Сохранить"))
        app.type("Имя", "Елена Смирнова-Ли")
        app.type("Заметки", "Любит мятный чай")
        // Tags are split on commas and trimmed, and the empty piece after the trailing comma is
        // dropped.
        app.type("Метки через запятую", "новая,  чувствительная кожа ,")
        // With the site stopped, the first save fails with the network message. The form keeps its
        // input, so a second save after restart succeeds.
        app.site.stop()
        app.tap("Сохранить")
        app.waitFor("Нет связи с сайтом")
        app.site.start()
        app.tap("Сохранить")
        app.waitUntil("editor closed") { !app.has("Метки через запятую") }
        assertEquals("Любит мятный чай", elena.notes)
        assertEquals(listOf("новая", "чувствительная кожа"), elena.tags)
        assertEquals("Елена Смирнова-Ли", elena.name)
        assertTrue(listOf("Елена Смирнова-Ли", "Любит мятный чай", "новая", "чувствительная кожа").all { it in app.texts() })

        app.back()
        app.waitFor("Сохранено.")
        assertTrue("Елена Смирнова-Ли" in app.texts())
    }

    private fun client(id: Int, name: String, phone: String, days: Int?, next: String? = null) =
        ClientSummary(id, name, phone, daysSince = days, nextVisitOn = next)

    @Test
    fun searchByNameOrPhoneDigitsAndOverdueFilterMostForgottenFirst() {
        val all = listOf(
            client(1, "Мария Иванова", "+7 914 210-45-67", 50),
            client(2, "Елена Смирнова", "+7 924 555-12-30", 200),
            client(3, "Ирина Петрова", "8 (914) 300-77-88", 60, next = "2030-01-01"),
            client(4, "Анна Маринина", "+7 914 000-00-41", 41),
            client(5, "Вера Новая", "", null),
            client(6, "Ольга Мариева", "+7 900 111-22-33", 42),
        )
        fun ids(query: String, filter: ClientFilter = ClientFilter.ALL) = filterClients(all, query, filter).map { it.id }
        // Case and outer spaces are ignored: " мАРи " matches the three names containing «мари».
        assertEquals(listOf(1, 4, 6), ids(" мАРи "))
        // Phone queries compare digits only: "(914) 2" matches only +7 914 210…
        assertEquals(listOf(1), ids("(914) 2"))
        assertEquals(listOf(3), ids("300-77"))
        // A query with no letters or digits matches nobody, while a blank one matches everybody.
        assertEquals(emptyList<Int>(), ids("+ -"))
        assertEquals(all.map { it.id }, ids("  "))
        // OVERDUE lists clients by most days since their last visit: 200, 50, 42. Left out are 41
        // days, the never-seen client, and the client with a booked next visit.
        assertEquals(listOf(2, 1, 6), ids("", ClientFilter.OVERDUE))
        assertEquals(listOf(1, 6), ids("мари", ClientFilter.OVERDUE))
        assertEquals(listOf(3), ids("", ClientFilter.UPCOMING))
        // The chip's count ignores the search and the chosen chip.
        assertEquals(3, ClientsUiState(all, query = "елена", filter = ClientFilter.UPCOMING).overdueCount)
    }

    @Test
    fun lastVisitAndNextVisitWording() {
        val expected = mapOf(
            null to "ещё не приходил", 0 to "сегодня", 1 to "был вчера", 2 to "был 2 дня назад",
            5 to "был 5 дней назад", 21 to "был 21 день назад", 29 to "был 29 дней назад",
            30 to "был 1 месяц назад", 64 to "был 2 месяца назад", 150 to "был 5 месяцев назад",
            364 to "был 12 месяцев назад", 365 to "был 1 год назад", 1100 to "был 3 года назад",
            1900 to "был 5 лет назад",
        )
        // Each pair marks an edge case: 29 days is still counted in days, 30 turns into months,
        // and 365 turns into years.
        assertEquals(expected, expected.mapValues { lastVisitText(it.key) })
        // 1, 21 and 101 take the first form; 4 and 22 take the second; 11, 12, 14, 111 and 112
        // take the third.
        val counts = listOf(0, 1, 4, 11, 12, 14, 21, 22, 101, 111, 112)
        assertEquals(
            listOf("визитов", "визит", "визита", "визитов", "визитов", "визитов", "визит", "визита", "визит", "визитов", "визитов"),
            counts.map { plural(it, "визит", "визита", "визитов") },
        )
        val today = LocalDate.of(2026, 5, 7)
        // Dates past tomorrow are written as day and month: 7 May plus 2 gives «9 мая».
        assertEquals(
            listOf("Сегодня", "Завтра", "9 мая"),
            listOf(0L, 1L, 2L).map { nextVisitText(today.plusDays(it), today) },
        )
    }
}
