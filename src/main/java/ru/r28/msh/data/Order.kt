package ru.r28.msh.data

import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Запись клиента: интервалы, позиции, сумма и оплата. */
@Serializable
data class Order(
    val id: Int,
    val status: String,
    val client: Client,
    val intervals: List<Interval> = emptyList(),
    val items: List<OrderItem> = emptyList(),
    val total: Double = 0.0,
    val paid: Payment? = null,
    @SerialName("contact_method") val contactMethod: String? = null,
    val comment: String = "",
    val extra: OrderExtra = OrderExtra(),
) {
    /** Дата начала первого интервала. */
    val date: LocalDate? get() = startTime?.toLocalDate()
    /** Начало первого интервала. */
    val startTime: LocalDateTime? get() = intervals.firstOrNull()?.startTime
    /** Конец последнего интервала. */
    val endTime: LocalDateTime? get() = intervals.lastOrNull()?.endTime
}
