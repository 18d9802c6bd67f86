/*
 * Serializable schedule entry that pairs a dow integer with start and end strings.
 */
package ru.r28.msh.data

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleDay(
  val dow: Int,
  val start: String,
  val end: String,
)
