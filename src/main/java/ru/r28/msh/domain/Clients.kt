package ru.r28.msh.domain

import ru.r28.msh.data.ClientSummary

/** Сколько дней без прихода считать «давно не был». */
const val OVERDUE_DAYS = 42

/** Давно не был и не записан дальше. */
fun isOverdue(client: ClientSummary): Boolean {
    val daysSince = client.daysSince ?: return false
    return daysSince >= OVERDUE_DAYS && client.nextVisitOn == null
}

/**
 * Фильтрация списка клиентов для экрана «Клиенты».
 *
 * Поиск — по имени (регистр не важен) и по телефону (сравниваются только
 * цифры). Фильтры-чипы [ClientFilter] — поверх поиска. Для «Давно не были»
 * сверху идёт самый забытый.
 */
fun filterClients(
    clients: List<ClientSummary>,
    query: String,
    filter: ClientFilter,
): List<ClientSummary> {
    val needle = query.trim().lowercase()
    // Digits are taken from the untrimmed query; a query without digits never matches by phone.
    val phoneDigits = query.filter { it.isDigit() }

    val filtered = clients.filter { client ->
        val passesFilter = when (filter) {
            ClientFilter.ALL -> true
            ClientFilter.OVERDUE -> isOverdue(client)
            ClientFilter.UPCOMING -> client.nextVisitOn != null
        }
        if (!passesFilter) return@filter false
        // An empty or blank query passes every client that got through the chip filter.
        if (needle.isEmpty()) return@filter true
        client.name.lowercase().contains(needle) ||
            (phoneDigits.isNotEmpty() && client.phone.filter { it.isDigit() }.contains(phoneDigits))
    }

    return if (filter == ClientFilter.OVERDUE) {
        // A null daysSince sorts as 0, but isOverdue has already dropped those clients.
        filtered.sortedByDescending { it.daysSince ?: 0 }
    } else {
        filtered
    }
}

/** Когда был последний приход — человеческим языком, с правильным склонением. */
fun lastVisitText(daysSince: Int?): String = when {
    daysSince == null -> "ещё не приходил"
    // A zero or negative daysSince (a future or same-day date) reads as "сегодня".
    daysSince <= 0 -> "сегодня"
    daysSince == 1 -> "был вчера"
    daysSince < 30 -> "был $daysSince ${plural(daysSince, "день", "дня", "дней")} назад"
    daysSince < 365 -> {
        // Months are counted as 30 days and years as 365, so 59 days gives "1 месяц" and 364 gives
        // "12 месяцев".
        val months = daysSince / 30
        "был $months ${plural(months, "месяц", "месяца", "месяцев")} назад"
    }
    else -> {
        val years = daysSince / 365
        "был $years ${plural(years, "год", "года", "лет")} назад"
    }
}

/** Русское склонение числительного: 1 день, 2 дня, 5 дней. */
fun plural(count: Int, one: String, few: String, many: String): String {
    val mod100 = count % 100
    val mod10 = count % 10
    return when {
        // 11..14 must come before mod10, otherwise 11 would read as "день" and 12 as "дня".
        // Example: 21 → день, 112 → дней.
        mod100 in 11..14 -> many
        mod10 == 1 -> one
        mod10 in 2..4 -> few
        else -> many
    }
}
