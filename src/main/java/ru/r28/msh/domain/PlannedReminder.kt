package ru.r28.msh.domain

/** Одно напоминание: сработает в [triggerAtMillis]. */
data class PlannedReminder(
    val orderId: Int,
    val triggerAtMillis: Long,
    val title: String,
    val text: String,
    val phone: String,
)
