/*
 * Computes start and end dates plus display titles for finance report periods, shifted by an
 * offset from the period that contains today, and produces labels for the chart buckets inside
 * them. periodRange snaps today to the start of its week, month, quarter or year, moves that start
 * by offset whole units, and ends on the last day of the span. Titles omit the year when it equals
 * today's year. Each entry's group picks the bucket granularity for bucketLabel, where any
 * unlisted group falls back to the day number.
 */
package ru.r28.msh.domain

import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** Периоды финансового отчёта. */
enum class FinancePeriod(val title: String, val group: String) {
    WEEK("Неделя", "day"),
    MONTH("Месяц", "day"),
    QUARTER("Квартал", "week"),
    YEAR("Год", "month"),
}

private val ruLocale = Locale.forLanguageTag("ru")

/** Временные границы периода: [offset] — сдвиг от текущего периода (0 текущий, −1 прошлый, …). */
fun periodRange(period: FinancePeriod, today: LocalDate, offset: Int): PeriodRange = when (period) {
    FinancePeriod.WEEK -> {
        // dayOfWeek.value runs 1 (Monday) to 7 (Sunday), so a Thursday steps back 3 days.
        val monday = today.minusDays((today.dayOfWeek.value - 1).toLong())
        val from = monday.plusWeeks(offset.toLong())
        val to = from.plusDays(6)
        PeriodRange(from, to, weekTitle(from, to, today))
    }
    FinancePeriod.MONTH -> {
        val from = today.withDayOfMonth(1).plusMonths(offset.toLong())
        val to = from.withDayOfMonth(from.lengthOfMonth())
        val name = from.month.getDisplayName(TextStyle.FULL_STANDALONE, ruLocale)
            .replaceFirstChar { it.uppercase() }
        PeriodRange(from, to, if (from.year == today.year) name else "$name ${from.year}")
    }
    FinancePeriod.QUARTER -> {
        // Steps back to the first month of the quarter, e.g. May gives (5−1)%3 = 1, so April 1.
        val quarterStart = today.withDayOfMonth(1).minusMonths(((today.monthValue - 1) % 3).toLong())
        val from = quarterStart.plusMonths(offset * 3L)
        val to = from.plusMonths(2).let { it.withDayOfMonth(it.lengthOfMonth()) }
        // Months 4–6 give quarter 2.
        val q = (from.monthValue - 1) / 3 + 1
        PeriodRange(from, to, "$q-й квартал" + if (from.year == today.year) "" else " ${from.year}")
    }
    FinancePeriod.YEAR -> {
        val from = LocalDate.of(today.year + offset, 1, 1)
        val to = from.withDayOfYear(from.lengthOfYear())
        PeriodRange(from, to, from.year.toString())
    }
}

private fun weekTitle(from: LocalDate, to: LocalDate, today: LocalDate): String {
    val thisMonday = today.minusDays((today.dayOfWeek.value - 1).toLong())
    // Only this week and last week get word titles; other weeks show a day range.
    return when (from) {
        thisMonday -> "Эта неделя"
        thisMonday.minusWeeks(1) -> "Прошлая неделя"
        else -> {
            // FULL gives the month form that follows a day number, unlike FULL_STANDALONE used for
            // month titles.
            val tail = to.month.getDisplayName(TextStyle.FULL, ruLocale)
            if (from.month == to.month) "${from.dayOfMonth}–${to.dayOfMonth} $tail"
            else "${from.dayOfMonth} ${from.month.getDisplayName(TextStyle.FULL, ruLocale)}–${to.dayOfMonth} $tail"
        }
    }
}

/** Подпись интервала отчёта. */
fun bucketLabel(date: LocalDate, group: String): String = when (group) {
    "month" -> date.month.getDisplayName(TextStyle.SHORT_STANDALONE, ruLocale).trimEnd('.')
    "week" -> "${date.dayOfMonth} ${date.month.getDisplayName(TextStyle.SHORT, ruLocale).trimEnd('.')}"
    else -> date.dayOfMonth.toString()
}
