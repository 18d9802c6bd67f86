/*
 * Serializable wrapper that carries one RecurringExpense under the recurring field.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

@Serializable
data class RecurringOneResponse(
    val recurring: RecurringExpense,
)
