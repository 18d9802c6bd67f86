/*
 * Serializable record that pairs an integer id with a string name.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseCategory(
    val id: Int,
    val name: String,
)
