package ru.r28.msh.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Регулярный расход: списывается каждый месяц в dayOfMonth, начиная со startOn. */
@Serializable
data class RecurringExpense(
    val id: Int,
    val amount: Double,
    @SerialName("day_of_month") val dayOfMonth: Int,
    @SerialName("category_id") val categoryId: Int? = null,
    val category: String? = null,
    val note: String = "",
    @SerialName("start_on") val startOn: String,
    val active: Boolean = true,
)
