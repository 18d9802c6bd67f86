package ru.r28.msh.domain

import java.time.LocalDate
import ru.r28.msh.data.Order
import ru.r28.msh.data.Status
import ru.r28.msh.ui.formatIntervals

data class Digest(val title: String, val lines: List<String>)

/**
 * Утренняя сводка: активные записи на [today] по времени, по строке на визит.
 * Null, если записей на сегодня нет.
 */
fun buildDigest(orders: List<Order>, today: LocalDate): Digest? {
    val visits = orders
        .filter { it.date == today && Status.isActive(it.status) }
        .sortedBy { it.startTime }
    if (visits.isEmpty()) return null
    return Digest(
        title = "Сегодня ${visits.size} ${plural(visits.size, "запись", "записи", "записей")}",
        lines = visits.map { "${formatIntervals(it.intervals)} · ${it.client.name}" },
    )
}
