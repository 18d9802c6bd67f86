/*
 * Optional order extras that decode to null when their keys are absent; skinPrep maps the
 * skin_prep key.
 */
package ru.r28.msh.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderExtra(
    val drink: String? = null,
    @SerialName("skin_prep") val skinPrep: String? = null
)
