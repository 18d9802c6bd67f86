/*
 * Serializable order line where id and name are required, while a missing price decodes as null.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderItem(
    val id: String,
    val name: String,
    val price: Double? = null
)
