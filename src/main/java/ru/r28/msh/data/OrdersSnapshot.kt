package ru.r28.msh.data

import kotlinx.serialization.Serializable

/**
 * Сохраняем не только сами заказы, но и параметры запроса
 * (`siteId`, `from`, `to`) и время получения.
 */
@Serializable
data class OrdersSnapshot(
    val siteId: String,
    val from: String,
    val to: String,
    val fetchedAtMillis: Long,
    val orders: List<Order>,
)
