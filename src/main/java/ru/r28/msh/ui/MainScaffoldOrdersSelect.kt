package ru.r28.msh.ui

import ru.r28.msh.ui.orders.OrdersViewModel

/**
 * Adapter that forwards an order id selected on the Orders tab to viewModel.select.
 */
internal class MainScaffoldOrdersSelect(private val viewModel: OrdersViewModel) : (Int) -> Unit {
    /**
     * Every tab's adapter feeds the same OrdersViewModel, so the selection is shared.
     */
    override fun invoke(id: Int) {
        viewModel.select(id)
    }
}
