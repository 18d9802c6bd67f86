/*
 * Serializable wrapper that carries a list of RecurringExpense entries under recurring.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

@Serializable
data class RecurringResponse(
  val recurring: List<RecurringExpense>,
)
