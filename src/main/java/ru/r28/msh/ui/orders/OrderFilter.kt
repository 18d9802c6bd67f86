package ru.r28.msh.ui.orders

/**
 * Фильтры вкладки «Записи»: «Активные» (новые и подтверждённые), «Новые», «Завершённые»,
 * «Отменённые». Порядок объявления — порядок плашек.
 */
enum class OrderFilter { ACTIVE, NEW, DONE, CANCELLED }
