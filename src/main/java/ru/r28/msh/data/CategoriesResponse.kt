/*
 * Serializable wrapper that holds a list of ExpenseCategory values under its categories field.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoriesResponse(
    val categories: List<ExpenseCategory>
)
