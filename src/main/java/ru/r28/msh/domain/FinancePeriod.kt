package ru.r28.msh.domain

/** Периоды финансового отчёта. */
enum class FinancePeriod(val title: String, val group: String) {
    WEEK("", "day"),
    MONTH("", "day"),
    QUARTER("", ""),
    YEAR("", "month"),
}
