/*
 * Immutable state for the finance screen: period and offset choose the shown range, four lists and
 * summary hold loaded data, and loading, busy, error and message carry progress and feedback.
 */
package ru.r28.msh.ui.finance

import ru.r28.msh.data.ExpenseCategory
import ru.r28.msh.data.FinanceSummary
import ru.r28.msh.data.RecurringExpense
import ru.r28.msh.data.Transaction
import ru.r28.msh.domain.FinancePeriod
import ru.r28.msh.domain.PeriodRange

/**
 * range has no default, so every construction must supply it; canGoForward is false at offset 0
 * and above.
 */
data class FinanceUiState(
    val period: FinancePeriod = FinancePeriod.MONTH,
    /** 0 = текущий отрезок, отрицательное = назад. */
    val offset: Int = 0,
    val range: PeriodRange,
    val summary: FinanceSummary? = null,
    val transactions: List<Transaction> = emptyList(),
    val categories: List<ExpenseCategory> = emptyList(),
    val recurring: List<RecurringExpense> = emptyList(),
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    /** Одноразовое уведомление. */
    val message: String? = null,
) {
    /** Вперёд можно, только пока показывается прошлый отрезок. */
    val canGoForward: Boolean get() = offset < 0
}
