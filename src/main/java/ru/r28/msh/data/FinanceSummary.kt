package ru.r28.msh.data

import kotlinx.serialization.Serializable

/** Сводка денег за период from–to, разбитая по group (day / week / month). */
@Serializable
data class FinanceSummary(
    val from: String,
    val to: String,
    val group: String,
    val income: Double = 0.0,
    val expense: Double = 0.0,
    val profit: Double = 0.0,
    val buckets: List<FinanceBucket> = emptyList(),
    val categories: List<CategoryAmount> = emptyList(),
    val stats: FinanceStats = FinanceStats(),
)
