package ru.r28.msh.domain

/** Быстрый фильтр клиентского поиска. */
enum class ClientFilter(val title: String) {
    /**
     * Order here is the chip order; titles are shown as is.
     */
    ALL("Все"),
    OVERDUE("Давно не были"),
    UPCOMING("Записаны"),
}
