package ru.r28.msh.data

import java.time.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Доход или расход; type — одно из [TransactionType]. */
@Serializable
data class Transaction(
    val id: Int,
    val type: String,
    val amount: Double,
    @SerialName("occurred_on") val occurredOn: String,
    @SerialName("category_id") val categoryId: Int? = null,
    val category: String? = null,
    val note: String = "",
    @SerialName("order_id") val orderId: Int? = null,
    @SerialName("recurring_id") val recurringId: Int? = null,
) {
    /** Null, если occurredOn не ISO yyyy-MM-dd. */
    val date: LocalDate? get() = runCatching { LocalDate.parse(occurredOn) }.getOrNull()
    /**
     * An exact match with TransactionType.INCOME. Any other type, including an unknown one, counts
     * as not income.
     */
    val isIncome: Boolean get() = type == TransactionType.INCOME
    /** Записана сайтом сама: оплата записи или регулярный расход. */
    val isAutomatic: Boolean get() = orderId != null || recurringId != null
}
