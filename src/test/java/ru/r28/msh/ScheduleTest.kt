/*
 * Tests of the schedule screen and of the slot functions it uses. The UI tests pick a day on the
 * strip from the stub's working slots and bookings, open it, and book through the new-booking
 * form: two adjacent free hours for a new client, a day off with no free time, and a submit that
 * waits for every field and keeps the site's conflict error. One test calls workingSlots,
 * freeSlots and buildDayRows directly on a hand-built SiteMeta with a 30-minute step, checking how
 * bookings, canceled ones, other days, cells off the grid and days off are treated.
 */
package ru.r28.msh

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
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
import ru.r28.msh.data.SiteMeta
import ru.r28.msh.data.mshJson
import ru.r28.msh.domain.BusySlot
import ru.r28.msh.domain.FreeSlot
import ru.r28.msh.domain.buildDayRows
import ru.r28.msh.domain.freeSlots
import ru.r28.msh.domain.workingSlots
import ru.r28.msh.stub.Span

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    /** A day on the strip (today-2 … today+4), later days first, whose site slots (working, free) [fit]. */
    private fun pickDay(fit: (List<LocalTime>, List<LocalTime>) -> Boolean): Pair<LocalDate, List<LocalTime>> =
        ((1L..4) + (-2L..0)).map { app.site.today().plusDays(it) }.firstNotNullOf { day ->
            val taken = app.site.bookings().filter { it.status != "canceled" }.flatMap { it.intervals }
            // Working slots come from the stub's own schedule for that day.
            val working = app.site.state.workingSlots(day)
            // A slot is free when its start falls in no non-canceled booking's half-open [start,
            // end); days are tried 1 to 4 ahead, then 2 days back through today, and
            // firstNotNullOf throws if none fits.
            val free = working.filter { t -> taken.none { it.start <= day.atTime(t) && day.atTime(t) < it.end } }
            (day to free).takeIf { fit(working, free) }
        }

    private fun openSchedule(day: LocalDate) {
        app.login()
        app.tap("Расписание")
        // Taps the day-of-month number on the strip.
        app.tap("${day.dayOfMonth}")
        // Waits for the Russian weekday name followed by " · ", as the chosen day's heading shows
        // it.
        app.waitFor(day.format(DateTimeFormatter.ofPattern("EEEE", Locale.forLanguageTag("ru-RU"))) + " · ")
    }

    /**
     * Zero-padded hours and minutes, e.g. 9:05 becomes "09:05".
     */
    private fun label(time: LocalTime) = "%02d:%02d".format(time.hour, time.minute)

    @Test
    fun bookTwoAdjacentFreeSlotsForANewClient() {
        val (day, free) = pickDay { _, free -> free.zipWithNext().any { (x, y) -> y == x.plusHours(1) } }
        // a is the first free slot whose next free slot starts exactly one hour later.
        val a = free.zipWithNext().first { (x, y) -> y == x.plusHours(1) }.first
        val b = a.plusHours(1)
        openSchedule(day)
        // The heading shows the day's first working slot as the start of its hours.
        assertTrue(app.has(" · ${label(app.site.state.workingSlots(day).first())}–"))
        // Tap the free block on the row of a's time.
        val nodes = app.nodes()
        // The first node with any text starting with the prefix.
        fun node(text: String) = nodes.first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith(text) } }
        // The x of the free block and the y of a's time label land on that block in a's row.
        app.tapAt(node("Свободно").boundsInRoot.center.x, node(label(a)).boundsInRoot.center.y)
        app.waitFor("Новая запись")
        // The form opens with a already chosen.
        assertTrue(app.texts().any { it.endsWith(" · ${label(a)}") })
        app.tap(label(b))
        app.type("Имя", "Ольга Новикова")
        app.type("Телефон", "+7 914 000-11-22")
        app.tap("Ноги полностью", exact = false)
        // After the service is chosen, 2500 appears among the screen's texts.
        assertTrue("2500" in app.texts())
        app.tap("Записать")
        app.waitFor("Запись добавлена.")
        // One busy block of two hours in place of the two free slots.
        assertFalse(app.has("Новая запись") || label(b) in app.texts())
        assertTrue(app.has("Ольга Новикова") && app.has("Новая · 2 ч"))
        val booking = app.site.bookings().last()
        assertEquals("Ольга Новикова", app.site.state.client(booking.clientId).name)
        // The site stores one interval from a to one hour past b.
        assertEquals(listOf(Span(day.atTime(a), day.atTime(b).plusHours(1))), booking.intervals)
    }

    @Test
    fun workingSlotsAndFreeSlotsAroundBookings() {
        // Mondays (dow 1) run 10:00 to 12:00 in 30-minute steps; every other day is off.
        val meta = mshJson.decodeFromString(SiteMeta.serializer(), """{"id":"s","name":"S","timezone":"Asia/Yakutsk",
            "currency":"₽","address":"","phone":"","labels":{"items":"Зоны"},"slot_minutes":30,
            "schedule":[{"dow":1,"start":"10:00","end":"12:00"}],"catalog":[],"contact_methods":[],
            "payment_methods":[],"reminder_template":""}""")
        // 2026-12-14 falls on a Monday, so the dow 1 schedule applies.
        val monday = LocalDate.of(2026, 12, 14)
        fun order(id: Int, status: String, start: String, end: String, day: LocalDate = monday) =
            Order(id, status, Client("К$id", "+7"), listOf(Interval("${day}T$start", "${day}T$end")))
        // Four 30-minute cells; 12:00 ends the shift and is not a start.
        val t = listOf("10:00", "10:30", "11:00", "11:30").map(LocalTime::parse)
        assertEquals(t, workingSlots(meta, monday))
        // The booking's end is free again; a canceled one and another day's take nothing.
        val orders = listOf(
            order(1, "new", "10:30", "11:00"),
            order(2, "canceled", "11:00", "11:30"),
            order(3, "new", "10:00", "11:00", monday.plusDays(1)),
        )
        // Only the 10:30 cell is taken, by order 1.
        assertEquals(listOf(t[0], t[2], t[3]), freeSlots(meta, monday, orders))
        // A booking off the step grid takes every cell it overlaps.
        assertEquals(listOf(t[2], t[3]), freeSlots(meta, monday, listOf(order(5, "new", "10:15", "10:45"))))
        // Order 1 becomes one busy row from 10:30 to 11:00 in place of its cell, between the free
        // ones.
        assertEquals(
            listOf(FreeSlot(t[0]), BusySlot(orders[0], t[1], t[2]), FreeSlot(t[2]), FreeSlot(t[3])),
            buildDayRows(meta, monday, orders),
        )
        // A day off has no working or free slots; its bookings still show.
        val visit = order(4, "new", "10:00", "11:00", monday.minusDays(1))
        assertEquals(emptyList<LocalTime>(), freeSlots(meta, monday.minusDays(1), emptyList()))
        // The Sunday visit still shows as a busy row from 10:00 to 11:00.
        assertEquals(listOf(BusySlot(visit, t[0], t[2])), buildDayRows(meta, monday.minusDays(1), listOf(visit)))
    }

    @Test
    fun dayOffShowsNoFreeTime() {
        // A day with no working slots in the window; the test throws if there is none.
        val (day, _) = pickDay { working, _ -> working.isEmpty() }
        openSchedule(day)
        assertTrue(app.has(" · выходной"))
        assertFalse(app.has("Свободно") || app.has("После конца смены"))
        app.tap("Запись")
        app.waitFor("На этот день свободного времени нет")
        assertFalse(app.isEnabled("Записать"))
    }

    @Test
    fun submitWaitsForNamePhoneServiceAndTimeAndKeepsTheSiteError() {
        val (day, free) = pickDay { _, free -> free.isNotEmpty() }
        val time = label(free.first())
        openSchedule(day)
        app.tap("Запись")
        app.waitFor("Новая запись")
        // No time is chosen in the form until one is tapped.
        assertTrue(app.texts().none { it.matches(Regex(".* · \\d\\d:\\d\\d")) })
        assertFalse(app.isEnabled("Записать"))
        app.type("Имя", "Ольга Новикова")
        app.type("Телефон", "+7 914 000-11-22")
        app.tap(time)
        // Name, phone and time are not enough without a service.
        assertFalse(app.isEnabled("Записать"))
        app.tap("Лицо", exact = false)
        assertTrue(app.isEnabled("Записать"))
        // Someone books the time on the website meanwhile.
        app.site.addBooking("Дарья", "+7 964 421-09-15", day, listOf(time), listOf("face"))
        app.tap("Записать")
        // The site rejects the taken time and the form stays open with what was typed.
        app.waitFor("Время $time уже занято")
        assertTrue(app.has("Новая запись") && app.has("Ольга Новикова") && app.has("+7 914 000-11-22"))
        assertFalse(app.has("Запись добавлена."))
    }
}
