/*
 * Serializable name and amount pair whose id is null when it is not supplied.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoryAmount(
    val id: Int? = null,
    val name: String,
    val amount: Double,
)
