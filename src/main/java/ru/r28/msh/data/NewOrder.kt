package ru.r28.msh.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Новая запись из расписания: дата ISO, время клеток «HH:mm». totalPrice = null — сумму считает
 * сайт по каталогу.
 */
@Serializable
data class NewOrder(
    val name: String,
    val phone: String,
    val email: String,
    val date: String,
    @SerialName("item_ids") val itemIds: List<String>,
    @SerialName("slot_times") val slotTimes: List<String>,
    val comment: String,
    @SerialName("total_price") val totalPrice: Double?,
)
