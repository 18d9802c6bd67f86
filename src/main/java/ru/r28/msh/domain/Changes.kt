package ru.r28.msh.domain

import java.time.LocalDate
import ru.r28.msh.data.Order
import ru.r28.msh.data.OrdersSnapshot
import ru.r28.msh.data.Status

/**
 * Чем отличается снимок в кэше от свежего принесённого списка заказов.
 *
 * Ключ связи — id заказа. Находит:
 *   - новый активный заказ (его ещё нет в кэше, а дата попадает в диапазон снимка);
 *   - клиент перенёс запись (intervals поменялись);
 *   - клиент подтвердил (new → confirmed);
 *   - клиент отменил (был активным).
 *
 * Если даты диапазона снимка не разбираются, граница не ограничивает.
 */
fun detectChanges(before: OrdersSnapshot, after: List<Order>): List<OrderChange> {
    // Orders are matched by id; an id missing from after yields no change, so a removed order is
    // never reported.
    val old = before.orders.associateBy { it.id }
    val from = runCatching { LocalDate.parse(before.from) }.getOrNull()
    val to = runCatching { LocalDate.parse(before.to) }.getOrNull()

    // Branches are checked in order, so at most one change per order is emitted; a reschedule wins
    // over a confirmation made at the same time.
    return after.mapNotNull { order ->
        val prev = old[order.id]
        when {
            // Нет в кэше — новый, если активен и попадает в диапазон снимка.
            prev == null -> {
                val date = order.date
                // An order with no date never counts as new, even when both bounds failed to
                // parse.
                val inRange = date != null &&
                    (from == null || date >= from) && (to == null || date <= to)
                if (Status.isActive(order.status) && inRange) NewOrderArrived(order) else null
            }
            // Был активным и остался активным, но интервалы другие — перенос.
            Status.isActive(prev.status) && Status.isActive(order.status) &&
                prev.intervals != order.intervals -> ClientRescheduled(order)

            // Compares raw status strings, not Status.isActive.
            prev.status == "new" && order.status == "confirmed" ->
                ClientConfirmed(order)

            Status.isActive(prev.status) && order.status == "canceled" ->
                ClientCanceled(order)

            else -> null
        }
    }
}
