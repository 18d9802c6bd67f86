package ru.r28.msh.data

import java.time.LocalDateTime
import kotlinx.serialization.Serializable

/* Границы хранятся строками (ISO yyyy-MM-ddTHH:mm), как пришли с сайта;
   сравнение интервалов идёт по этим строкам. */
@Serializable
data class Interval(
    val start: String,
    val end: String,
) {
    /** Null, если строка не разбирается как ISO дата-время. */
    val startTime: LocalDateTime? get() = runCatching { LocalDateTime.parse(start) }.getOrNull()
    /**
     * Null if end does not parse. start and end are parsed separately, so one may be null while
     * the other is not.
     */
    val endTime: LocalDateTime? get() = runCatching { LocalDateTime.parse(end) }.getOrNull()
}
