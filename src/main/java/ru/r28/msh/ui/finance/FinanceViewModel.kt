/*
 * Keeps the finance screen's state in one StateFlow and refreshes it from the repository. Choosing
 * a period or shifting the offset recomputes the date range and calls reload, which fetches the
 * summary and transactions for that range in parallel. Most edits go through run, which lets one
 * edit proceed at a time using the busy flag, reports the outcome through the caller's callback
 * and then reloads. Every catch rethrows cancellation.
 */
package ru.r28.msh.ui.finance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.r28.msh.data.MshRepository
import ru.r28.msh.domain.FinancePeriod
import ru.r28.msh.domain.PeriodRange
import ru.r28.msh.domain.periodRange
import ru.r28.msh.ui.login.userMessage

class FinanceViewModel(
    internal val repository: MshRepository,
    private val zone: ZoneId
) : ViewModel() {
    internal val _state = MutableStateFlow(FinanceUiState(range = range(FinancePeriod.MONTH, 0)))
    val state: StateFlow<FinanceUiState> = _state.asStateFlow()

    /** The running reload: a newer one cancels it, so a stale answer never lands. */
    private var loadJob: Job? = null

    /**
     * This must follow the _state and loadJob declarations. Placed above them, _state would still
     * be unset, and loadJob's null initializer would run afterwards and wipe out the launched job.
     */
    init { reload() }

    /**
     * Today is read from zone on every call, so a range always follows the date at the moment it
     * is computed.
     */
    private fun range(period: FinancePeriod, offset: Int): PeriodRange =
        periodRange(period, LocalDate.now(zone), offset)

    fun setPeriod(period: FinancePeriod) {
        if (period == _state.value.period) return
        _state.update { it.copy(period = period, offset = 0, range = range(period, 0)) }
        reload()
    }

    fun shift(delta: Int) {
        val current = _state.value
        // Не даём уйти вперёд текущего периода.
        val nextOffset = (current.offset + delta).coerceAtMost(0)
        // At offset 0, a forward shift caps back to 0, so nothing changes and no reload starts.
        if (nextOffset == current.offset) return
        _state.update { it.copy(offset = nextOffset, range = range(current.period, nextOffset)) }
        reload()
    }

    fun reload() {
        // The snapshot is taken before the loading flag is set. The requests use this range and
        // period even if the state changes later, and a later reload cancels this one.
        val current = _state.value
        _state.update { it.copy(loading = true) }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                // coroutineScope makes a failure in any one request cancel the others and reach
                // the catch below, so partial results are never written.
                coroutineScope {
                    val summary = async { repository.financeSummary(current.range.from, current.range.to, current.period.group) }
                    val transactions = async { repository.transactions(current.range.from, current.range.to) }
                    // Categories are fetched only while the list is empty; otherwise the existing
                    // list is kept through the elvis below.
                    val categories = if (current.categories.isEmpty()) async { repository.categories() } else null
                    val loadedSummary = summary.await()
                    val loadedTransactions = transactions.await()
                    val loadedCategories = categories?.await()
                    _state.update { it.copy(
                        summary = loadedSummary,
                        transactions = loadedTransactions,
                        categories = loadedCategories ?: it.categories,
                        loading = false,
                        error = null
                    ) }
                }
            } catch (exception: CancellationException) {
                // A reload that was cancelled because a newer one replaced it must not write an
                // error or clear the loading flag.
                throw exception
            } catch (exception: Exception) {
                _state.update { it.copy(loading = false, error = exception.userMessage()) }
            }
        }
    }

    fun loadRecurring() {
        viewModelScope.launch {
            try {
                val list = repository.recurring()
                _state.update { it.copy(recurring = list) }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // The failure goes to message rather than error, so the loaded finance data stays
                // on screen.
                _state.update { it.copy(message = exception.userMessage()) }
            }
        }
    }

    fun saveExpense(id: Int?, amount: Double, date: LocalDate, categoryId: Int?, note: String, onResult: (String?) -> Unit) {
        run(onResult, success = "Расход сохранён.") {
            // A null id creates a new "expense" transaction; otherwise the existing transaction is
            // updated.
            if (id == null) repository.createTransaction("expense", amount, date, categoryId, note)
            else repository.updateTransaction(id, amount, date, categoryId, note)
        }
    }

    fun deleteTransaction(id: Int, onResult: (String?) -> Unit) {
        run(onResult, success = "Запись удалена.") { repository.deleteTransaction(id) }
    }

    fun addCategory(name: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val category = repository.createCategory(name)
                // distinctBy keeps the first item for each id, so an entry already present wins
                // over the new one. This path skips run, so it has no busy guard and triggers no
                // reload.
                _state.update { it.copy(categories = (it.categories + category).distinctBy { item -> item.id }) }
                onResult(null)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                onResult(exception.userMessage())
            }
        }
    }

    fun saveRecurring(amount: Double, dayOfMonth: Int, categoryId: Int?, note: String, startOn: LocalDate, onResult: (String?) -> Unit) {
        run(onResult, success = "Регулярный расход добавлен.") {
            repository.createRecurring(amount, dayOfMonth, categoryId, note, startOn)
            // The list is refetched inside the block, so it is updated before the success message
            // and before reload, which does not fetch recurring items.
            _state.update { it.copy(recurring = repository.recurring()) }
        }
    }

    fun deleteRecurring(id: Int, onResult: (String?) -> Unit) {
        run(
            onResult,
            success = "Регулярный расход выключен. Уже записанные суммы остались."
        ) {
            repository.deleteRecurring(id)
            _state.update { it.copy(recurring = repository.recurring()) }
        }
    }

    /**
     * Clears the one-shot message once the UI has shown it.
     */
    fun messageShown() {
        _state.update { it.copy(message = null) }
    }

    private fun run(onResult: (String?) -> Unit, success: String, block: suspend () -> Unit) {
        // A second call while busy is dropped, and its onResult is never invoked.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                block()
                _state.update { it.copy(busy = false, message = success) }
                onResult(null)
                // Reloading refreshes the summary and transactions for the current range after the
                // edit.
                reload()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // A failure clears busy but sets no message; only the callback receives the text.
                _state.update { it.copy(busy = false) }
                onResult(exception.userMessage())
            }
        }
    }
}
