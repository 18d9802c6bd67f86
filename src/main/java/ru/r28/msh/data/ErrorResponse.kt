/*
 * Serializable wrapper that holds one ErrorBody under the property named error.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(val error: ErrorBody)
