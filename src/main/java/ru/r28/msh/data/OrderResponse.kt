/*
 * Serializable wrapper whose order field is required, so a payload without it fails to decode.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderResponse(
    val order: Order
)
