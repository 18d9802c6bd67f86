package ru.r28.msh.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Вход в сайт: сайт, токен, сотрудник и данные сайта. Токен в JSON сессии не пишется —
 * его хранит [SecureStore].
 */
@Serializable
data class Session(
    val site: SiteEntry,
    @Transient val token: String = "",
    val staff: Staff,
    val meta: SiteMeta,
)
