package ru.r28.msh.data

import kotlinx.serialization.Serializable

/** Карточка клиента: данные + история визитов + ближайшие записи */
@Serializable
data class ClientCard(
    val client: ClientSummary,
    val visits: List<ClientVisit> = emptyList(),
    val upcoming: List<Order> = emptyList()
)
