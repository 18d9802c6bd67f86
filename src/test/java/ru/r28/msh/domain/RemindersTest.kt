/*
 * Tests of ReminderPlanner.plan and buildDigest in the Asia/Yakutsk zone, on orders that all carry
 * the same two items and a total of 3200.
 */
package ru.r28.msh.domain

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.r28.msh.data.Client
import ru.r28.msh.data.Interval
import ru.r28.msh.data.Order
import ru.r28.msh.data.OrderItem
import ru.r28.msh.ui.formatMoney

class RemindersTest {
    /**
     * A fixed zone keeps the epoch-millisecond triggers tied to the same wall-clock times on any
     * host.
     */
    private val zone = ZoneId.of("Asia/Yakutsk")
    private fun at(day: Int, from: String, to: String) = Interval("2026-03-${day}T$from", "2026-03-${day}T$to")
    private fun order(id: Int, status: String, vararg intervals: Interval, name: String = "Клиент $id") =
        Order(id, status, Client(name, "+7 914 000-00-0$id"), intervals.toList(),
            listOf(OrderItem("legs", "Ноги", 2500.0), OrderItem("face", "Лицо", 700.0)), total = 3200.0)

    @Test
    fun plannerSkipsInactivePastAndUntimedOrdersAndKeepsNearestFirst() {
        // "Now" is 11:00 local time on 10 March, in epoch milliseconds.
        val now = LocalDateTime.parse("2026-03-10T11:00").atZone(zone).toInstant().toEpochMilli()
        val orders = listOf(
            order(1, "confirmed", at(11, "10:00", "11:00")),
            order(2, "new", at(10, "12:00", "13:00"), at(10, "15:00", "16:00")),
            order(3, "done", at(10, "14:00", "15:00")),
            order(4, "canceled", at(10, "14:00", "15:00")),
            order(5, "new", at(10, "11:20", "12:00")), // 10:50 has passed
            order(6, "confirmed", at(10, "11:30", "12:30")), // 11:00 is now: passed too
            order(7, "new"),
            order(8, "confirmed", Interval("10.03 14:00", "?")),
        )
        // With a 30-minute lead, order 2 fires at 11:30 (now + 30 min) and order 1 fires at 09:30
        // the next day. Order 5's 10:50 trigger has passed. Order 6's 11:00 trigger equals now, so
        // it is dropped too. Orders 3 and 4 are inactive, 7 has no interval and 8 doesn't parse.
        val plan = ReminderPlanner.plan(orders, now, zone, leadMinutes = 30, currency = "₽")
        assertEquals(listOf(2, 1), plan.map { it.orderId })
        assertEquals(now + 30 * 60_000L, plan[0].triggerAtMillis)
        assertEquals("Через 30 мин: Клиент 2", plan[0].title)
        val money = formatMoney(3200.0, "₽")
        // The text joins all intervals, the item names and the total, and marks a NEW order as
        // unconfirmed.
        assertEquals("12:00–13:00, 15:00–16:00 · Ноги · Лицо · $money · не подтверждена", plan[0].text)
        assertEquals("10:00–11:00 · Ноги · Лицо · $money", plan[1].text)
        // The limit keeps the nearest reminder.
        assertEquals(listOf(2), ReminderPlanner.plan(orders, now, zone, 30, "₽", limit = 1).map { it.orderId })
        // With a 60-minute lead, order 2 would fire at 11:00, which is now, so only order 1 is
        // left, titled in hours.
        assertEquals(listOf("Через 1 ч: Клиент 1"), ReminderPlanner.plan(orders, now, zone, 60, "₽").map { it.title })
    }

    @Test
    fun digestListsTodaysActiveVisitsByTimeOrIsNull() {
        val orders = listOf(
            order(1, "new", at(10, "15:00", "16:00"), name = "Елена"),
            order(2, "confirmed", at(10, "10:00", "11:00"), name = "Ирина"),
            order(3, "done", at(10, "12:00", "13:00")),
            order(4, "canceled", at(10, "13:00", "14:00")),
            order(5, "new", at(11, "10:00", "11:00")),
        )
        val today = LocalDate.parse("2026-03-10")
        // Only today's NEW and confirmed visits count, sorted by start, so Ирина at 10:00 comes
        // before Елена at 15:00.
        assertEquals(
            Digest("Сегодня 2 записи", listOf("10:00–11:00 · Ирина", "15:00–16:00 · Елена")),
            buildDigest(orders, today),
        )
        // Dropping the first two orders leaves a done one, a canceled one and tomorrow's, so there
        // is no digest.
        assertNull(buildDigest(orders.drop(2), today))
    }
}
