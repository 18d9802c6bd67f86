/*
 * Holds a set of finance statistics decoded through kotlinx.serialization, mapping snake_case keys
 * onto camelCase properties, with every field defaulting to zero or an empty list.
 */
package ru.r28.msh.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because each property has a default, decoding still succeeds when a key is missing, and the
 * property simply takes that default.
 */
@Serializable
data class FinanceStats(
    val orders: Int = 0,
    val done: Int = 0,
    val canceled: Int = 0,
    val clients: Int = 0,
    @SerialName("average_check") val averageCheck: Double = 0.0,
    @SerialName("cancel_rate") val cancelRate: Double = 0.0,
    @SerialName("slots_total") val slotsTotal: Int = 0,
    @SerialName("slots_booked") val slotsBooked: Int = 0,
    @SerialName("occupancy_rate") val occupancyRate: Double = 0.0,
    @SerialName("top_items") val topItems: List<TopItem> = emptyList(),
)
