/*
 * Renders the orders tab: a horizontal row of filter pills above either a list of orders grouped
 * by date or an empty-state message. OrdersContent reads the filter, counts, visible orders and
 * loading flag from OrdersUiState and reports taps through onFilter and onSelect, so the chosen
 * filter is held by the caller. OrdersList groups the orders by date and emits a header item for
 * each date, followed by that date's cards. By default, today is the current date in the session's
 * timezone and is recomputed only when that timezone changes.
 */
package ru.r28.msh.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.time.ZoneId

import ru.r28.msh.data.Order
import ru.r28.msh.data.Session
import ru.r28.msh.ui.formatDayRubric
import ru.r28.msh.ui.components.EmptyState
import ru.r28.msh.ui.theme.textSecondary

/** Контент вкладки «Записи»: фильтры и сгруппированный список. */
@Composable
fun OrdersContent(
    session: Session,
    state: OrdersUiState,
    onFilter: (OrderFilter) -> Unit,
    onSelect: (id: Int) -> Unit,
    today: LocalDate = remember(session.meta.timezone) { LocalDate.now(ZoneId.of(session.meta.timezone)) },
) {
    Column(Modifier.fillMaxSize()) {
        LazyRow(
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // There is one pill for each OrderFilter entry, in declaration order, and a pill is
            // selected when it equals state.filter.
            items(OrderFilter.entries) { option ->
                val on = option == state.filter
                // Only the NEW pill gets a count, and only when newCount is above zero. The
                // selected ACTIVE pill uses inkOnFill for its text, while the other selected pills
                // use bgPage.
                AnimatedPill(
                    text = when (option) {
                        OrderFilter.ACTIVE -> "Активные"
                        OrderFilter.NEW -> "Новые"
                        OrderFilter.DONE -> "Завершённые"
                        OrderFilter.CANCELLED -> "Отменённые"
                    },
                    selected = on,
                    count = if (option == OrderFilter.NEW && state.counts.newCount > 0)
                        state.counts.newCount else 0,
                    activeBg = filterActive(option),
                    activeFg = Color(if (option == OrderFilter.ACTIVE) PillColors.inkOnFill else PillColors.bgPage),
                    onClick = { onFilter(option) },
                )
            }
        }
        when {
            // Orders already in the list stay visible during a load. The empty message shows only
            // once loading is false, so a load with no rows leaves this area blank.
            state.visible.isNotEmpty() ->
                OrdersList(state.visible, today, session.meta.currency, onSelect)
            !state.loading -> EmptyState(
                when (state.filter) {
                    OrderFilter.ACTIVE -> "Активных записей нет"
                    OrderFilter.NEW -> "Новых заявок нет"
                    else -> "Записей нет"
                },
            )
        }
    }
}

@Composable
private fun OrdersList(
    orders: List<Order>,
    today: LocalDate,
    currency: String,
    onSelect: (Int) -> Unit,
) {
    // groupBy дороже пересоздавать на каждой рекомпозиции — мемоизируем по списку.
    val byDate = remember(orders) { orders.groupBy { it.date } }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // Над первой рубрикой отступа нет, над остальными — небольшой.
        var firstGroup = true
        // groupBy keeps dates in order of first appearance, so groups follow the incoming list
        // order rather than being sorted. Orders with the same date merge into one group even when
        // they are not adjacent.
        byDate.forEach { (date, rows) ->
            val firstInGroup = firstGroup
            firstGroup = false
            // Each date appears once after grouping, so this key is unique. A String key cannot
            // equal the Int order ids used for the cards.
            item(key = "day-$date") {
                Text(
                    text = formatDayRubric(date, today).uppercase(),
                    style = MaterialTheme.typography.labelMedium,
                    color = textSecondary,
                    modifier = Modifier.padding(
                        top = if (firstInGroup) 0.dp else 4.dp,
                    ),
                )
            }
            // Order ids serve as LazyColumn keys, and LazyColumn fails if two visible orders share
            // an id.
            items(rows, key = { it.id }) { order ->
                OrderCard(order, currency, onClick = { onSelect(order.id) })
            }
        }
    }
}
