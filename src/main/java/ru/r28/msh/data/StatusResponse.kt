package ru.r28.msh.data

import kotlinx.serialization.Serializable

/** Заказ и необязательное уведомление (или null). */
@Serializable
data class StatusResponse(val order: Order, val notification: String? = null)
