package ru.r28.msh.domain

import java.time.LocalTime

/** Строка расписания дня: занятая ([BusySlot]) или свободная ([FreeSlot]) клетка с началом [start]. */
sealed interface SlotRow {
    /**
     * Start of the cell as a time of day, without a date.
     */
    val start: LocalTime
}
