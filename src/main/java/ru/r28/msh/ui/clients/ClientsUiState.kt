package ru.r28.msh.ui.clients

import ru.r28.msh.data.ClientCard
import ru.r28.msh.data.ClientSummary
import ru.r28.msh.domain.ClientFilter
import ru.r28.msh.domain.filterClients

/**
 * Состояние вкладки «Клиенты».
 *
 * [all] — загруженный список клиентов. Фильтрация по поиску и фильтру —
 * локально. [card] — открытая карточка клиента; [message] — однократное
 * уведомление (успех/ошибка).
 */
data class ClientsUiState(
    val all: List<ClientSummary> = emptyList(),
    val query: String = "",
    val filter: ClientFilter = ClientFilter.ALL,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val card: ClientCard? = null,
    val cardLoading: Boolean = false,
) {
    /** Список под вкладку — поиск и фильтр поверх all. */
    val visible: List<ClientSummary> get() = filterClients(all, query, filter)
    /**
     * Counts overdue clients across the whole loaded list, ignoring the current query and filter,
     * so this number does not change while the user searches or switches filter.
     */
    val overdueCount: Int
        get() = filterClients(all, "", ClientFilter.OVERDUE).size
}
