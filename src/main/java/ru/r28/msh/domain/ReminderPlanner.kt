package ru.r28.msh.domain

import java.time.ZoneId

import ru.r28.msh.data.Order
import ru.r28.msh.data.Status
import ru.r28.msh.ui.formatIntervals
import ru.r28.msh.ui.formatItems
import ru.r28.msh.ui.formatMoney
import ru.r28.msh.ui.formatRelative

/**
 * Планирует напоминания к активным заказам.
 *
 * Напоминание = старт брони минус [leadMinutes] минут. Заказы без времени начала
 * не напоминаются.
 */
object ReminderPlanner {

    /** Не больше [limit] напоминаний, ближайшие первыми. */
    fun plan(
        orders: List<Order>,
        nowMillis: Long,
        zone: ZoneId,
        leadMinutes: Int,
        currency: String,
        limit: Int = 100,
    ): List<PlannedReminder> = orders
        .asSequence()
        .filter { Status.isActive(it.status) }
        .mapNotNull { order ->
            val start = order.startTime?.atZone(zone) ?: return@mapNotNull null
            val trigger = start.toInstant().toEpochMilli() - leadMinutes * 60_000L
            if (trigger <= nowMillis) return@mapNotNull null  // момент уже прошёл

            val details = buildList {
                add(formatIntervals(order.intervals))
                add(formatItems(order.items))
                add(formatMoney(order.total, currency))
                if (order.status == "new") add("не подтверждена")
            }
            PlannedReminder(
                orderId = order.id,
                triggerAtMillis = trigger,
                title = "${leadLabel(leadMinutes)}: ${order.client.name}",
                text = details.joinToString(" · "),
                phone = order.client.phone,
            )
        }
        .sortedBy { it.triggerAtMillis }
        .take(limit)
        .toList()
}

/** Заголовок напоминания по времени до записи: «Через 30 мин», «Через 1 ч», «Через 24 ч». */
fun leadLabel(minutes: Int): String =
    formatRelative(minutes.toLong()).replaceFirstChar { it.uppercase() }
