package ru.r28.msh.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

import ru.r28.msh.data.Interval
import ru.r28.msh.data.OrderItem

// ─── общие помощники отображения ────────────────────────────────────────────

// ru-RU — явно, независимо от локали устройства, чтобы числа/месяцы/день
// недели рисовались по-русски.
private val ru = Locale.forLanguageTag("ru-RU")

/**
 * This pattern has no locale, but HH:mm has no text that depends on one.
 */
private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")
// Компактный день: число, месяц, после запятой — короткий день недели.
private val dayFormat = DateTimeFormatter.ofPattern("d MMMM, EEE", ru)
// Сокращённые названия месяцев для коротких дат вида «9 мая».
private val shortMonths = listOf(
    "янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг",
    "сен", "окт", "ноя", "дек"
)

/** Сумма: «2 500 ₽», дробная часть — только если она есть. */
fun formatMoney(amount: Double, currency: String): String {
    // Whole amounts skip the decimals, so 2500.0 prints "2 500" and 2500.5 prints "2 500,50". The
    // ru locale supplies the digit grouping and the decimal comma.
    val number = if (amount == floor(amount)) "%,d".format(ru, amount.toLong())
    else "%,.2f".format(ru, amount)
    return "$number $currency"
}

/**
 * Компактная сумма без валюты: «1,8 млн», «85 тыс.», «2,5 тыс.», «640».
 *
 * Пороги срабатывают от модуля: от миллиона — «млн» с одной дробью,
 * от 10 000 — целые «тыс.», от 1 000 — «тыс.» с одной дробью.
 */
fun formatShortMoney(amount: Double): String {
    // Thresholds use the absolute value, so negative sums get the same units. For example, -15 000
    // gives "-15 тыс.".
    val magnitude = abs(amount)
    return when {
        magnitude >= 1_000_000 -> "%.1f млн".format(ru, amount / 1_000_000)
        // From 10 000 up the thousands are rounded to a whole number, so 85 400 gives "85 тыс."
        // and 999 999 gives "1000 тыс.", not «млн».
        magnitude >= 10_000 -> "%d тыс.".format(ru, Math.round(amount / 1_000))
        magnitude >= 1_000 -> "%.1f тыс.".format(ru, amount / 1_000)
        else -> "%d".format(ru, Math.round(amount))
    }
}

/** Доля клиента: 0.35 → «35 %». */
fun formatPercent(rate: Double): String =
    "${Math.round(100.0 * rate)} %"

/** Интервалы записи: «10:00–12:00» или, если несколько, «10:00–11:00, 14:00–15:00». */
fun formatIntervals(intervals: List<Interval>): String =
    intervals.joinToString(", ") { i ->
        "${i.startTime?.format(timeFormat) ?: "?"}–${i.endTime?.format(timeFormat) ?: "?"}"
    }

/** Время начала первого интервала или «—». */
fun formatStart(intervals: List<Interval>): String =
    intervals.firstOrNull()?.startTime?.format(timeFormat) ?: "—"

/** Названия позиций через « · ». */
fun formatItems(items: List<OrderItem>): String =
    items.joinToString(" · ") { it.name }

/** Короткий день-месяц: «9 мая». */
fun formatShortDay(date: LocalDate): String =
    "${date.dayOfMonth} ${shortMonths[date.monthValue - 1]}"

/**
 * Пара «день недели» + «день-месяц»: «сб 9 мая». Короткий день недели даёт
 * `EEE` с обрезкой хвостовой точки (нужно «сб», не «сб.»).
 */
fun formatWeekdayShortDay(date: LocalDate): String {
    // EEE in ru may end with a dot, as in "сб.". trimEnd removes only trailing dots.
    val weekday = date.format(DateTimeFormatter.ofPattern("EEE", ru)).trimEnd('.')
    return "$weekday ${formatShortDay(date)}"
}

/**
 * Рубричная подпись дня: слово относительно «сегодня» + дата.
 * «Сегодня · 9 мая», «Завтра · 10 мая», «Вчера · 8 мая», иначе «Понедельник · 5 мая»
 * (день недели с большой буквы).
 */
fun formatDayRubric(date: LocalDate?, today: LocalDate): String {
    if (date == null) return "Без даты"
    // MMMM in ru gives the genitive month form used after a day number, as in «9 мая».
    val dayMonth = date.format(DateTimeFormatter.ofPattern("d MMMM", ru))
    val word = when {
        date == today -> "Сегодня"
        date == today.plusDays(1) -> "Завтра"
        date == today.minusDays(1) -> "Вчера"
        else -> date.format(DateTimeFormatter.ofPattern("EEEE", ru))
            .replaceFirstChar { it.uppercase() }
    }
    return "$word · $dayMonth"
}

/** Длительность строкой: 60 → «1 ч», 150 → «2 ч 30 мин», 30 → «30 мин». */
fun formatDuration(minutes: Long): String {
    // Anything under 60 is printed as plain minutes, including zero and negative values.
    if (minutes < 60) return "$minutes мин"
    val hours = minutes / 60
    val rest = minutes % 60
    return if (rest == 0L) "$hours ч" else "$hours ч $rest мин"
}

/** Только цифры телефона (+, скобки, дефисы, пробелы — долой) для ссылок мессенджеров. */
fun phoneDigits(phone: String): String {
    // Only an 11-digit number starting with 8 is rewritten. For example, 89001234567 becomes
    // 79001234567. Other lengths pass through unchanged.
    val digits = phone.filter { it.isDigit() }
    // 11-значный номер с ведущей 8 → тот же номер с кодом страны 7.
    return if (digits.length == 11 && digits.startsWith("8")) "7" + digits.drop(1) else digits
}

/** Заголовок дня для группировки: «Вчера, 9 мая, пт». */
fun formatDayHeader(date: LocalDate?, today: LocalDate): String {
    // Yesterday, today and tomorrow get a word prefix. Other dates get only the compact "d MMMM,
    // EEE" form.
    if (date == null) return "Без даты"
    val base = date.format(dayFormat)
    return when (date) {
        today -> "Сегодня, $base"
        today.plusDays(1) -> "Завтра, $base"
        today.minusDays(1) -> "Вчера, $base"
        else -> base
    }
}

/** Сколько осталось: «сейчас», «через 45 мин», «через 2 ч 30 мин». */
fun formatRelative(minutes: Long): String = when {
    // Zero and negative values both count as «сейчас».
    minutes < 1 -> "сейчас"
    minutes < 60 -> "через $minutes мин"
    minutes % 60 == 0L -> "через ${minutes / 60} ч"
    else -> "через ${minutes / 60} ч ${minutes % 60} мин"
}

/** Время обновления «14:40» в заданной зоне. */
fun formatUpdatedAt(millis: Long, zone: ZoneId): String =
    Instant.ofEpochMilli(millis).atZone(zone).format(timeFormat)
