package ru.r28.msh.data

import kotlinx.serialization.Serializable

/** Список клиентов под ключом "clients". */
@Serializable
data class ClientsResponse(
    val clients: List<ClientSummary>
)
