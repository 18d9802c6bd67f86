package ru.r28.msh.ui.orders

/** Счётчики для плашек фильтра: сколько новых заявок ждёт подтверждения. */
data class OrderCounts(val newCount: Int)
