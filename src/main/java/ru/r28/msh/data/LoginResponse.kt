package ru.r28.msh.data

import kotlinx.serialization.Serializable

/** Ответ на вход: токен, сотрудник и данные сайта. */
@Serializable
data class LoginResponse(
    val token: String,
    val staff: Staff,
    val site: SiteMeta,
)
