package ru.r28.msh.ui

import ru.r28.msh.ui.orders.OrdersViewModel

/**
 * Adapter that forwards a selected id to viewModel.select.
 */
internal class MainScaffoldSelect6(private val viewModel: OrdersViewModel) : (Int) -> Unit {
    override fun invoke(id: Int) {
        viewModel.select(id)
    }
}
