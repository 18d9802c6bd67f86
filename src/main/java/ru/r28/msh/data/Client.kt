/*
 * Serializable client contact record with required name and phone and optional email.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

/**
 * Because email has a default, kotlinx.serialization can decode input that lacks it.
 */
@Serializable
data class Client(
    val name: String,
    val phone: String,
    val email: String = "",
)
