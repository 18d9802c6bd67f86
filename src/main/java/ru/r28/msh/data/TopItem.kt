/*
 * Serializable entry pairing a string id and name with an integer count and a decimal amount.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

@Serializable
data class TopItem(val id: String, val name: String, val count: Int, val amount: Double)
