package ru.r28.msh.domain

import ru.r28.msh.data.Order

/** Изменение в списке заказов. */
sealed interface OrderChange {
    val order: Order
}
