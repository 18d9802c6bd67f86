package ru.r28.msh.ui.login

import ru.r28.msh.data.ApiException
import ru.r28.msh.data.NetworkException

/** Текст ошибки для пользователя: сообщение сайта, понятные слова о сети или общая фраза. */
fun Throwable.userMessage(): String = when (this) {
    is ApiException -> message ?: "Сайт вернул ошибку."
    is NetworkException -> "Нет связи с сайтом. Проверьте интернет и попробуйте ещё раз."
    else -> "Что-то пошло не так. Попробуйте ещё раз."
}
