/*
 * Exposes the view model's filter setter as a plain function value taking an OrderFilter.
 */
package ru.r28.msh.ui

import ru.r28.msh.ui.orders.OrderFilter
import ru.r28.msh.ui.orders.OrdersViewModel

internal class MainScaffoldSetFilter(private val viewModel: OrdersViewModel) : (OrderFilter) -> Unit {
    override fun invoke(filter: OrderFilter) {
        viewModel.setFilter(filter)
    }
}
