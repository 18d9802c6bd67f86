package ru.r28.msh.domain

import java.time.LocalTime
import ru.r28.msh.data.Order

/** Занятая клетка — есть запись [order]. */
data class BusySlot(val order: Order, override val start: LocalTime, val end: LocalTime) : SlotRow
