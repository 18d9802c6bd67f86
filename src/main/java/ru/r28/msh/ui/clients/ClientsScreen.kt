/*
 * Draws the clients tab from a ClientsUiState supplied by the caller: a search field, a scrolling
 * row of filter chips, an optional error line, then either the visible clients or an empty-state
 * message. Every user action goes back to the view model through setQuery, setFilter or open, and
 * the screen keeps no state of its own except the remembered current date. That date is handed to
 * each ClientRow so nextVisitText can label the next appointment as today, tomorrow or a short
 * day.
 */
package ru.r28.msh.ui.clients

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.time.ZoneId

import ru.r28.msh.data.ClientSummary
import ru.r28.msh.data.SiteMeta
import ru.r28.msh.domain.ClientFilter
import ru.r28.msh.domain.lastVisitText
import ru.r28.msh.ui.formatShortDay
import ru.r28.msh.ui.components.EmptyState
import ru.r28.msh.ui.components.ErrorLine
import ru.r28.msh.ui.components.MshCard
import ru.r28.msh.ui.components.MshChip
import ru.r28.msh.ui.components.MshTextField
import ru.r28.msh.ui.components.Ph
import ru.r28.msh.ui.theme.accent300
import ru.r28.msh.ui.theme.textSecondary

/**
 * Kept in a top-level value so each recomposition passes the same lambda instance; the null
 * content description marks the icon as decorative.
 */
private val magnifyingGlassIcon: @Composable () -> Unit = {
    Icon(
        Ph.magnifyingGlass,
        null,
        Modifier.size(19.dp),
        tint = textSecondary,
    )
}

/** Вкладка «Клиенты»: поиск, чипы-фильтры и список; нажатие по строке открывает карточку. */
@Composable
fun ClientsScreen(meta: SiteMeta, state: ClientsUiState, vm: ClientsViewModel) {
    // «Сегодня» — по часовому поясу сайта, как и daysSince, который считает сайт.
    val today = remember(meta.timezone) { LocalDate.now(ZoneId.of(meta.timezone)) }
    // The children stack in this order: search field, chip row, error line, then the list or the
    // empty state.
    Column(Modifier.fillMaxSize()) {
        // The field is controlled: it shows state.query, and typed text appears only after
        // vm.setQuery changes the state and it flows back here.
        MshTextField(
            state.query, vm::setQuery,
            placeholder = "Имя или телефон",
            leadingIcon = magnifyingGlassIcon,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )
        // The chips scroll sideways instead of wrapping, so the row stays one line however many
        // filters exist.
        LazyRow(
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // There is one chip per ClientFilter entry, in declaration order.
            items(ClientFilter.entries) { option ->
                // Число у «Давно не были» — по всему списку, без учёта поиска.
                val count = if (option == ClientFilter.OVERDUE) state.overdueCount else 0
                // With overdueCount 3, the OVERDUE chip reads its title followed by " · 3"; a
                // count of 0, and every other filter, shows the bare title, and a chip is selected
                // when it equals state.filter.
                MshChip(
                    if (count > 0) "${option.title} · $count" else option.title,
                    selected = option == state.filter,
                    onClick = { vm.setFilter(option) },
                )
            }
        }
        // The error sits above the list and does not replace it, so stale results stay visible
        // under the message.
        state.error?.let {
            Box(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp)) { ErrorLine(it) }
        }
        when {
            // A non-empty list wins over loading, so results show during a reload; an empty list
            // while loading matches no branch and leaves the area blank.
            state.visible.isNotEmpty() -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // Keying by id keeps each row's identity when the query or filter reorders the
                // list; ids must be unique, because LazyColumn fails on duplicate keys.
                items(state.visible, key = { it.id }) { client ->
                    ClientRow(client, today) { vm.open(client) }
                }
            }
            // Пока список грузится, пустое состояние не показываем.
            !state.loading -> EmptyState(
                when {
                    // The search check comes first, so a query with no hits shows this text even
                    // under the OVERDUE or UPCOMING filter.
                    state.query.isNotBlank() -> "Никого не нашлось"
                    state.filter == ClientFilter.OVERDUE -> "Давно не было никого: все приходят вовремя"
                    state.filter == ClientFilter.UPCOMING -> "Записанных клиентов нет"
                    else -> "Клиентов пока нет"
                },
            )
        }
    }
}

/** Строка клиента: имя, телефон, когда был и ближайшая запись. */
@Composable
private fun ClientRow(client: ClientSummary, today: LocalDate, onClick: () -> Unit) {
    // The whole card is the tap target, and it calls the onClick passed in, which is vm.open for
    // this client.
    MshCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The weight gives this column only the width left over after the next-visit text, so
            // a long name is ellipsized instead of pushing that text off the row.
            Column(Modifier.weight(1f)) {
                // Без имени клиент называется телефоном, и телефон второй раз не пишется.
                Text(
                    client.name.ifBlank { client.phone },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The phone gets its own line only when both fields are filled: with a blank name
                // the phone is already the title, and with a blank phone there is nothing to show.
                if (client.name.isNotBlank() && client.phone.isNotBlank())
                    Text(
                        client.phone,
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                // The last-visit line is always shown, with its wording chosen by lastVisitText
                // from daysSince.
                Text(
                    lastVisitText(client.daysSince),
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // Without a next visit the right side stays empty; when there is one, the caller
            // lowercases the day text so it follows the word "запись".
            client.nextVisit?.let {
                Text(
                    "запись ${nextVisitText(it, today).lowercase()}",
                    style = MaterialTheme.typography.bodySmall,
                    color = accent300,
                )
            }
        }
    }
}

/** День следующего визита: «Сегодня», «Завтра», иначе «9 мая». */
fun nextVisitText(date: LocalDate, today: LocalDate): String = when (date) {
    // A date equal to today gives this word, today plus one gives the next one, and any other
    // date, including past ones, falls through to formatShortDay.
    today -> "Сегодня"
    today.plusDays(1) -> "Завтра"
    else -> formatShortDay(date)
}
