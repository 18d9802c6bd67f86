package ru.r28.msh.domain

import ru.r28.msh.data.Order

/** Клиент подтвердил запись. */
data class ClientConfirmed(override val order: Order) : OrderChange
