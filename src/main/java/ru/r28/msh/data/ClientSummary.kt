/*
 * Holds one client's visit statistics, tags and notes as decoded from JSON. The snake_case keys
 * map to camelCase properties, and absent fields fall back to their defaults. Two computed
 * properties turn stored visit strings into LocalDate values.
 */
package ru.r28.msh.data

import java.time.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/* Даты хранятся строками (ISO yyyy-MM-dd).
   В LocalDate переводят удобные геттеры ниже. */
@Serializable
data class ClientSummary(
    val id: Int,
    val name: String,
    val phone: String,
    val visits: Int = 0,
    val canceled: Int = 0,
    val total: Double = 0.0,
    @SerialName("average_check") val averageCheck: Double = 0.0,
    @SerialName("first_visit_on") val firstVisitOn: String? = null,
    @SerialName("last_visit_on") val lastVisitOn: String? = null,
    @SerialName("days_since") val daysSince: Int? = null,
    @SerialName("next_visit_on") val nextVisitOn: String? = null,
    val tags: List<String> = emptyList(),
    @SerialName("has_notes") val hasNotes: Boolean = false,
    val notes: String = "",
    val allergies: String = "",
) {
    /**
     * Parsed anew on every access. A null string, or any text LocalDate.parse rejects, yields null
     * instead of throwing.
     */
    val lastVisit: LocalDate? get() = lastVisitOn?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    /**
     * Follows the same rule as lastVisit. firstVisitOn has no such getter and stays a raw string.
     */
    val nextVisit: LocalDate? get() = nextVisitOn?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
}
