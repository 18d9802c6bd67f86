package ru.r28.msh.data

import kotlinx.serialization.Serializable

/** Подписи сайта (например, как называть позиции каталога). */
@Serializable
data class Labels(val items: String)
