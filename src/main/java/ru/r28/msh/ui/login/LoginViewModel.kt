/*
 * Turns the login form's edits into LoginUiState and runs sign-in. submit checks the state, picks
 * a site from the login, sets loading and calls the repository in viewModelScope. On success it
 * clears the password; on failure it stores a message for the user.
 */
package ru.r28.msh.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.r28.msh.data.MshRepository
import ru.r28.msh.data.Sites

/**
 * Вход: сайт выбирается по логину, сессию сохраняет репозиторий. Введённое остаётся в полях и
 * после ошибки.
 */
class LoginViewModel(private val repository: MshRepository) : ViewModel() {
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    fun onLogin(value: String) = _state.update { it.copy(login = value, error = null) }
    fun onPassword(value: String) = _state.update { it.copy(password = value, error = null) }

    fun submit() {
        val current = _state.value
        // Returns early while a request runs or a field is empty, so a second tap cannot start
        // another login.
        if (!current.canSubmit) return
        // Без подходящего сайта запрос не отправляется.
        val site = Sites.forLogin(current.login)
        if (site == null) {
            _state.update { it.copy(error = "Сайт для этого логина не найден. Проверьте логин.") }
            return
        }
        // Loading is set before the coroutine starts, which turns canSubmit false at once.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                repository.login(site, current.login, current.password)
                _state.update { it.copy(loading = false, password = "") }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that it ends the coroutine instead of showing as a
                // login error.
                throw error
            } catch (error: Exception) {
                _state.update { it.copy(loading = false, error = error.userMessage()) }
            }
        }
    }
}
