package ru.r28.msh.data

/** Внятная ошибка для UI: HTTP-статус и код ошибки. */
class ApiException(
    val status: Int,
    val code: String,
    message: String,
) : Exception(message) {
    /**
     * Only a 401 with code "unauthorized" counts as expiry; other 401s do not.
     */
    val isSessionExpired: Boolean get() = status == 401 && code == "unauthorized"
}
