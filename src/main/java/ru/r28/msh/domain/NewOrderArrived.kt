package ru.r28.msh.domain

import ru.r28.msh.data.Order

/** Появился новый заказ. */
data class NewOrderArrived(override val order: Order) : OrderChange
