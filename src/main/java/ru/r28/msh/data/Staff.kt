/*
 * Serializable staff record with a numeric id, a login and a display name.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

@Serializable
data class Staff(val id: Int, val login: String, val name: String)
