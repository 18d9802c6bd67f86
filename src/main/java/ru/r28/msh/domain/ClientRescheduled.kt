package ru.r28.msh.domain

import ru.r28.msh.data.Order

/** Клиент перенёс запись. */
data class ClientRescheduled(override val order: Order) : OrderChange
