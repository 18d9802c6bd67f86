/*
 * Serializable wrapper that holds exactly one ExpenseCategory under its category field.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoryResponse(
    val category: ExpenseCategory
)
