package ru.r28.msh.ui.clients

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.r28.msh.data.ClientCard
import ru.r28.msh.data.ClientSummary
import ru.r28.msh.data.MshRepository
import ru.r28.msh.domain.ClientFilter
import ru.r28.msh.ui.login.userMessage

/**
 * Вкладка «Клиенты»: список клиентов с поиском и фильтром, карточка
 * клиента и правка её полей.
 */
class ClientsViewModel(private val repository: MshRepository) : ViewModel() {

    private val _state = MutableStateFlow(ClientsUiState())
    val state: StateFlow<ClientsUiState> = _state.asStateFlow()

    init {
        // The list starts loading as soon as the view model is created.
        reload()
    }

    /** Загрузка списка клиентов; во время уже идущей загрузки вызов игнорируется. */
    fun reload() {
        // A second call while loading is dropped, so two concurrent loads never race to overwrite
        // all.
        if (_state.value.loading) return
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val all = repository.clients()
                _state.update { it.copy(loading = false, all = all, error = null) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the general Exception handler below does not
                // swallow the scope's cancellation.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.userMessage()) }
            }
        }
    }

    fun setQuery(query: String) = _state.update { it.copy(query = query) }
    fun setFilter(filter: ClientFilter) = _state.update { it.copy(filter = filter) }

    /** Открыть карточку. Сначала показываем строку списка, затем полностью. */
    fun open(client: ClientSummary) {
        _state.update { it.copy(card = ClientCard(client = client), cardLoading = true) }
        viewModelScope.launch {
            try {
                val card = repository.clientCard(client.id)
                _state.update {
                    // A late response is applied only if the same client is still open; if the
                    // card was closed or another client was opened, the result is discarded.
                    if (it.card?.client?.id == client.id) {
                        it.copy(card = card, cardLoading = false)
                    } else {
                        it
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the preliminary card built from the list row stays open; only the
                // spinner stops and the error is reported once through message, if the same
                // client is still open.
                _state.update {
                    if (it.card?.client?.id == client.id) {
                        it.copy(cardLoading = false, message = e.userMessage())
                    } else {
                        it
                    }
                }
            }
        }
    }

    fun closeCard() = _state.update { it.copy(card = null, cardLoading = false) }

    /**
     * Сохранить правку карточки. [onResult] вызываем с null при успехе
     * или с текстом ошибки.
     */
    fun save(
        id: Int,
        name: String?,
        notes: String,
        allergies: String,
        tags: List<String>,
        onResult: (String?) -> Unit,
    ) {
        // While a save is running, another call returns immediately and its onResult is never
        // invoked.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                val card = repository.updateClient(id, name, notes, allergies, tags)
                _state.update {
                    it.copy(
                        busy = false,
                        card = if (it.card?.client?.id == id) card else it.card,
                        all = it.all.map { c -> if (c.id == id) card.client else c },
                        message = "Сохранено.",
                    )
                }
                // Called after the state already reflects the saved card.
                onResult(null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = false) }
                onResult(e.userMessage())
            }
        }
    }

    fun messageShown() = _state.update { it.copy(message = null) }
}
