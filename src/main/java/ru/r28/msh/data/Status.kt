package ru.r28.msh.data

/** Статусы заказа. */
object Status {
    /**
     * Only NEW and CONFIRMED count as active; DONE and CANCELED are final and isActive rejects
     * them.
     */
    const val NEW = "new"
    const val CONFIRMED = "confirmed"
    const val DONE = "done"
    const val CANCELED = "canceled"

    /** Активен ли заказ (ещё в работе). */
    fun isActive(status: String) = status == NEW || status == CONFIRMED
}
