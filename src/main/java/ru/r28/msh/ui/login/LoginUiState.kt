package ru.r28.msh.ui.login

/** Состояние экрана входа; [error] показывается под полем пароля. */
data class LoginUiState(
    val login: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val error: String? = null,
) {
    /** Войти можно, когда заполнены оба поля и запрос не идёт. */
    val canSubmit: Boolean get() = !loading && login.isNotBlank() && password.isNotEmpty()
}
