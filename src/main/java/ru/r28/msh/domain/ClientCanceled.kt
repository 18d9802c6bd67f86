package ru.r28.msh.domain

import ru.r28.msh.data.Order

/** Клиент отменил запись. */
data class ClientCanceled(override val order: Order) : OrderChange
