/*
 * Keeps the orders screen state in one StateFlow. The order list only mirrors the repository
 * snapshot. Refreshes, status changes and order creation run as coroutines that write just
 * progress, errors and one-shot messages into that state. The UI clears each message through
 * messageShown.
 */
package ru.r28.msh.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.r28.msh.data.MshRepository
import ru.r28.msh.data.NewOrder
import ru.r28.msh.data.Order
import ru.r28.msh.ui.login.userMessage

class OrdersViewModel(private val repository: MshRepository) : ViewModel() {
    private val _state = MutableStateFlow(OrdersUiState())
    val state: StateFlow<OrdersUiState> = _state.asStateFlow()

    private var loading: Job? = null

    init {
        viewModelScope.launch {
            // A null snapshot gives an empty list and a null timestamp, while filter, selection
            // and flags stay as they were.
            repository.snapshot.collect { snapshot ->
                _state.update {
                    it.copy(
                        orders = snapshot?.orders.orEmpty(),
                        fetchedAtMillis = snapshot?.fetchedAtMillis,
                    )
                }
            }
        }
        refresh()
    }

    fun refresh() = load(showProgress = true)
    fun refreshQuietly() = load(showProgress = false)

    private fun load(showProgress: Boolean) {
        // The flag is set before the in-flight check, so refresh during a quiet load still shows
        // progress until that load ends; refreshQuietly never sets it.
        if (showProgress) _state.update { it.copy(loading = true) }
        // A refresh already in flight is not started a second time.
        if (loading?.isActive == true) return
        loading = viewModelScope.launch {
            try {
                // Nothing returned here is read: fresh orders reach the state only through the
                // snapshot collector in init.
                repository.refreshOrders()
                _state.update { it.copy(loading = false, error = null) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cleared ViewModel ends the job instead of showing
                // an error.
                throw error
            } catch (error: Exception) {
                _state.update { it.copy(loading = false, error = error.userMessage()) }
            }
        }
    }

    fun setFilter(filter: OrderFilter) = _state.update {
        it.copy(filter = filter)
    }

    fun select(id: Int) = _state.update { it.copy(selectedId = id) }
    fun dismissDetails() = _state.update { it.copy(selectedId = null) }
    fun messageShown() = _state.update { it.copy(message = null) }

    fun changeStatus(
        order: Order,
        status: String,
        paidAmount: Double? = null,
        paymentMethod: String? = null,
    ) {
        // Ignores repeat requests while one is pending; busy is cleared on both success and
        // failure.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                val result = repository.changeStatus(order.id, status, paidAmount, paymentMethod)
                // For example, "canceled" with notification "no_email" gives the no-email text;
                // any status other than "done" or "canceled" is reported as confirmed.
                val text = when (status) {
                    "done" -> "Запись отмечена как выполненная."
                    "canceled" -> when (result.notification) {
                        "sent" -> "Запись отменена. Клиенту отправлено письмо."
                        "no_email" -> "Запись отменена. У клиента нет email, письмо не отправлялось."
                        "failed" -> "Запись отменена, но письмо клиенту отправить не удалось."
                        else -> "Запись отменена."
                    }
                    else -> "Запись подтверждена."
                }
                _state.update { it.copy(busy = false, message = text) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.update { it.copy(busy = false, message = error.userMessage()) }
            }
        }
    }

    /**
     * Unlike changeStatus there is no busy guard; success adds a message and calls onResult(null),
     * failure leaves state unchanged and passes the error text.
     */
    fun createOrder(order: NewOrder, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                repository.createOrder(order)
                _state.update { it.copy(message = "Запись добавлена.") }
                onResult(null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                onResult(error.userMessage())
            }
        }
    }

    fun logout() = repository.logout()
}
