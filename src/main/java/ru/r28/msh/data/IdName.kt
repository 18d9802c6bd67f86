package ru.r28.msh.data

import kotlinx.serialization.Serializable

/** Пара id + название (способы связи и оплаты). */
@Serializable
data class IdName(val id: String, val name: String)
