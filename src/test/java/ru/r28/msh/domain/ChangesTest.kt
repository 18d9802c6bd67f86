/*
 * Checks what detectChanges reports when a March snapshot of orders is compared with a later list
 * of orders.
 */
package ru.r28.msh.domain

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.r28.msh.data.Client
import ru.r28.msh.data.Interval
import ru.r28.msh.data.Order
import ru.r28.msh.data.OrdersSnapshot

class ChangesTest {
    /**
     * Gives each order one interval on `date` from the hour's :00 to :59, or no interval when
     * `date` is null.
     */
    private fun order(id: Int, status: String, date: String? = "2026-03-10", time: String = "10") =
        Order(id, status, Client("Клиент $id", ""), listOfNotNull(date?.let { Interval("${it}T$time:00", "${it}T$time:59") }))

    @Test
    fun detectChangesTellsEachNewsOnceWithinTheSnapshotRange() {
        val before = OrdersSnapshot("demosalon", "2026-03-01", "2026-03-31", 0, listOf(
            order(1, "new"), order(2, "new"), order(3, "confirmed"), order(4, "confirmed"), order(5, "done"),
        ))
        val after = listOf(
            order(1, "confirmed", time = "12"), // confirmed and moved at once
            order(2, "confirmed"),
            order(3, "canceled"),
            order(5, "done"), // 4 is gone
            order(10, "new", "2026-03-01"),
            order(11, "confirmed", "2026-03-31"),
            order(12, "new", "2026-02-28"),
            order(13, "new", "2026-04-01"),
            order(14, "new", null),
            order(15, "canceled"),
        )
        // Order 1, both confirmed and moved, yields only the reschedule. Order 4 vanishing and
        // order 5 unchanged yield nothing. Orders 10 and 11, on the range's first and last day,
        // count as new. Orders 12 and 13 fall outside March, 14 is undated and 15 arrives
        // canceled, so none of them is reported. The news follows the order of `after`.
        assertEquals(
            listOf(ClientRescheduled(after[0]), ClientConfirmed(after[1]), ClientCanceled(after[2]),
                NewOrderArrived(after[4]), NewOrderArrived(after[5])),
            detectChanges(before, after),
        )
        // Bounds that don't parse don't limit; an undated order is still no news.
        assertEquals(listOf(12, 13), detectChanges(before.copy(from = "", to = "?"), after.drop(6)).map { it.order.id })
    }
}
