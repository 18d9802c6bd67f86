package ru.r28.msh.data

import kotlinx.serialization.Serializable

/** Позиция каталога. */
@Serializable
data class CatalogItem(val id: String, val name: String, val price: Double)
