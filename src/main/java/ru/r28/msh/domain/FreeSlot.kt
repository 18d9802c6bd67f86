/*
 * Marks an unbooked start time as one SlotRow entry.
 */
package ru.r28.msh.domain

import java.time.LocalTime

data class FreeSlot(override val start: LocalTime) : SlotRow
