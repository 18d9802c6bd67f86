/*
 * Serializable list of transactions together with from and to strings.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

@Serializable
data class TransactionsResponse(
    val from: String,
    val to: String,
    val transactions: List<Transaction>
)
