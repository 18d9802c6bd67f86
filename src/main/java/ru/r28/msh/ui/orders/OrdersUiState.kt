package ru.r28.msh.ui.orders

import ru.r28.msh.data.Order
import ru.r28.msh.data.Status

/**
 * Состояние записей: [orders] и [fetchedAtMillis] — из снимка репозитория, [loading] — идёт
 * обновление, [error] — ошибка последнего обновления, [message] — однократное уведомление.
 */
data class OrdersUiState(
    val orders: List<Order> = emptyList(),
    val fetchedAtMillis: Long? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val filter: OrderFilter = OrderFilter.ACTIVE,
    val selectedId: Int? = null,
    val busy: Boolean = false,
    val message: String? = null,
) {
    /** Открытая запись; после обновления берётся её свежая версия. */
    val selected: Order? get() = selectedId?.let { id -> orders.firstOrNull { it.id == id } }

    /** Записи под выбранный фильтр: активные — по времени, завершённые и отменённые — свежие сверху. */
    val visible: List<Order>
        get() = when (filter) {
            // ACTIVE and NEW put the earliest start first. DONE and CANCELLED put the latest
            // first.
            OrderFilter.ACTIVE -> orders.filter { Status.isActive(it.status) }.sortedBy { it.startTime }
            OrderFilter.NEW -> orders.filter { it.status == Status.NEW }.sortedBy { it.startTime }
            OrderFilter.DONE -> orders.filter { it.status == Status.DONE }.sortedByDescending { it.startTime }
            OrderFilter.CANCELLED -> orders.filter { it.status == Status.CANCELED }.sortedByDescending { it.startTime }
        }

    /**
     * This counts over all orders, not over visible, so the badge does not change when the filter
     * changes.
     */
    val counts: OrderCounts get() = OrderCounts(newCount = orders.count { it.status == Status.NEW })
}
