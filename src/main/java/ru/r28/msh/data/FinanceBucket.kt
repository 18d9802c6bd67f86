package ru.r28.msh.data

import java.time.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class FinanceBucket(
    /** Ключ периода; разбирается как дата ISO в [date]. */
    val key: String,
    val income: Double,
    val expense: Double,
    val profit: Double,
) {
    /**
     * Null when the key is not a full ISO date, so a month-only key yields null; it is reparsed on
     * every read.
     */
    val date: LocalDate? get() = runCatching { LocalDate.parse(key) }.getOrNull()
}
