/*
 * String constants for the two transaction kinds, expense and income.
 */
package ru.r28.msh.data

object TransactionType {
    const val EXPENSE = "expense"
    const val INCOME = "income"
}
