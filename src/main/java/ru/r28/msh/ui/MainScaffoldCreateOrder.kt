/*
 * Wraps the view model's order creation as a function value taking a new order and a completion
 * callback.
 */
package ru.r28.msh.ui

import ru.r28.msh.data.NewOrder
import ru.r28.msh.ui.orders.OrdersViewModel

internal class MainScaffoldCreateOrder(private val viewModel: OrdersViewModel) :
    (NewOrder, (String?) -> Unit) -> Unit {
    override fun invoke(newOrder: NewOrder, onCreated: (String?) -> Unit) {
        viewModel.createOrder(newOrder, onCreated)
    }
}
