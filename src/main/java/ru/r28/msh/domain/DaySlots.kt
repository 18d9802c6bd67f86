package ru.r28.msh.domain

import java.time.LocalDate
import java.time.LocalTime
import ru.r28.msh.data.Order
import ru.r28.msh.data.SiteMeta

/** Рабочие клетки дня по расписанию из [SiteMeta], с шагом slotMinutes. */
fun workingSlots(meta: SiteMeta, date: LocalDate): List<LocalTime> {
    // dayOfWeek: 1 = понедельник … 7 = воскресенье
    val day = meta.schedule.firstOrNull { it.dow == date.dayOfWeek.value } ?: return emptyList()
    // The step is at least 1 minute, so the loop always advances.
    val step = meta.slotMinutes.coerceAtLeast(1).toLong()
    val end = LocalTime.parse(day.end)
    val slots = mutableListOf<LocalTime>()
    var t = LocalTime.parse(day.start)
    while (t.isBefore(end)) {
        slots += t
        val next = t.plusMinutes(step)
        // переход через полночь
        if (next <= t) break
        t = next
    }
    return slots
}

/** Клетки, занятые неотменёнными заказами в этот день. */
private fun occupied(meta: SiteMeta, date: LocalDate, orders: List<Order>): Set<LocalTime> {
    val step = meta.slotMinutes.coerceAtLeast(1).toLong()
    val cells = workingSlots(meta, date)
    val result = linkedSetOf<LocalTime>()
    for (order in orders) {
        if (order.status == "canceled") continue
        for (interval in order.intervals) {
            val start = interval.startTime ?: continue
            val end = interval.endTime ?: continue
            // Only an interval's start date is checked; an interval crossing midnight is clipped
            // at endTime on the same clock, so it may mark nothing.
            if (start.toLocalDate() != date) continue
            val endTime = end.toLocalTime()
            // завершение — ещё свободно: сразу можно записать следующего
            var t = start.toLocalTime()
            // Cells are laid from the first working cell that ends after the order's start, so an
            // order off the step grid also takes the cell it starts in.
            t = cells.firstOrNull { it.plusMinutes(step) > t } ?: t
            while (t < endTime) {
                result += t
                val next = t.plusMinutes(step)
                if (next <= t) break
                t = next
            }
        }
    }
    return result
}

/** Свободные клетки в рабочем окне дня. */
fun freeSlots(meta: SiteMeta, date: LocalDate, orders: List<Order>): List<LocalTime> {
    val busy = occupied(meta, date, orders)
    return workingSlots(meta, date).filter { it !in busy }
}

/**
 * Полное расписание дня одним списком — в хронологическом порядке: занятые
 * клетки (с заказом) вместе со свободными.
 */
fun buildDayRows(
    meta: SiteMeta,
    date: LocalDate,
    orders: List<Order>,
): List<SlotRow> {
    val busy = orders
        .filter { it.status != "canceled" }
        .flatMap { order ->
            order.intervals.mapNotNull { interval ->
                val start = interval.startTime ?: return@mapNotNull null
                val end = interval.endTime ?: return@mapNotNull null
                if (start.toLocalDate() != date) return@mapNotNull null
                BusySlot(order, start.toLocalTime(), end.toLocalTime())
            }
        }
    val free = freeSlots(meta, date, orders).map { FreeSlot(it) }
    // Busy rows keep their real start and may fall between grid cells; a stable sort keeps busy
    // before free on equal start.
    return (busy + free).sortedBy { it.start }
}
