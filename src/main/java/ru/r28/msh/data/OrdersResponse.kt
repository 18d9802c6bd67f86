package ru.r28.msh.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тело ответа со списком заказов за период `from`–`to`.
 */
@Serializable
data class OrdersResponse(
    val from: String,
    val to: String,
    @SerialName("server_time") val serverTime: String,
    val orders: List<Order>,
)
