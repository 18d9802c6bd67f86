package ru.r28.msh.domain

/** Периоды финансового отчёта. */
enum class FinancePeriod(val title: String, val group: String) {
    WEEK("Неделя", "day"),
    MONTH("Месяц", "day"),
    QUARTER("Квартал", "week"),
    YEAR("Год", "month"),
}
