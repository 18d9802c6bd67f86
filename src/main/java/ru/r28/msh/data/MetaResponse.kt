package ru.r28.msh.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Returns who the caller is, the site metadata and the server's own clock.
 */
@Serializable
data class MetaResponse(
    val staff: Staff,
    val site: SiteMeta,
    @SerialName("server_time") val serverTime: String,
)
