package ru.r28.msh.data

import java.time.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Визит из истории клиента; items — состав одной строкой. */
@Serializable
data class ClientVisit(
    @SerialName("visited_on") val visitedOn: String,
    val status: String,
    val items: String = "",
    val amount: Double = 0.0,
) {
    /** Null, если visitedOn не ISO yyyy-MM-dd. */
    val date: LocalDate? get() = runCatching { LocalDate.parse(visitedOn) }.getOrNull()
}
