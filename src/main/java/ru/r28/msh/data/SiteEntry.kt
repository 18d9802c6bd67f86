package ru.r28.msh.data

import kotlinx.serialization.Serializable

/** Настроенный сайт: id (он же префикс логина), название и адрес API. */
@Serializable
data class SiteEntry(
    val id: String,
    val name: String,
    val apiBase: String,
)
