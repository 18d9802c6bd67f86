package ru.r28.msh.data

import kotlinx.serialization.Serializable

/** Тело ошибки сайта: машинный код и текст для человека. */
@Serializable
data class ErrorBody(val code: String, val message: String)
