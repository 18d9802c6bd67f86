/*
 * Serializable wrapper that holds one Transaction under the key transaction.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

@Serializable
data class TransactionResponse(
    val transaction: Transaction
)
