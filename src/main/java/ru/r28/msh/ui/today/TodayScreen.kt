/*
 * Builds the daily schedule screen from the session and its orders. TodayScreen owns the only
 * state: a clock in the session's timezone that refreshes every 30 seconds, and the order waiting
 * in the decline dialog. It passes the clock and the callbacks into the stateless TodayContent.
 * TodayContent derives several views of the order list: today's non-canceled orders, new orders
 * from today onward, the next active order, and the nearest later active order when today has
 * none. Status changes leave only through onChangeStatus, with "confirmed" or "canceled", and a
 * decline always goes through the dialog first.
 */
package ru.r28.msh.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import ru.r28.msh.data.Order
import ru.r28.msh.data.Session
import ru.r28.msh.data.Status
import ru.r28.msh.ui.Contact
import ru.r28.msh.ui.formatDayRubric
import ru.r28.msh.ui.formatItems
import ru.r28.msh.ui.formatMoney
import ru.r28.msh.ui.formatRelative
import ru.r28.msh.ui.components.AccentCard
import ru.r28.msh.ui.components.ButtonTone
import ru.r28.msh.ui.components.ConfirmDialog
import ru.r28.msh.ui.components.EmptyState
import ru.r28.msh.ui.components.Kicker
import ru.r28.msh.ui.components.MshButton
import ru.r28.msh.ui.components.MshCard
import ru.r28.msh.ui.components.Ph
import ru.r28.msh.ui.components.Rubric
import ru.r28.msh.ui.components.RowDivider
import ru.r28.msh.ui.orders.OrderLines
import ru.r28.msh.ui.orders.StripeOrderCard
import ru.r28.msh.ui.orders.shownAmount
import ru.r28.msh.ui.theme.accent200
import ru.r28.msh.ui.theme.accent300
import ru.r28.msh.ui.theme.rose
import ru.r28.msh.ui.theme.rose700
import ru.r28.msh.ui.theme.surfaceDark
import ru.r28.msh.ui.theme.textSecondary

private val todayRubricItem: @Composable LazyItemScope.() -> Unit = {
    Rubric(label = "Записи на сегодня", modifier = Modifier.padding(top = 2.dp))
}

/**
 * 24-hour hours and minutes, for example 09:05; used by NextCard for the start and end times.
 */
private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")

@Composable
fun TodayScreen(
    session: Session,
    orders: List<Order>,
    onSelect: (Int) -> Unit,
    onChangeStatus: (Order, String) -> Unit,
) {
    val context = LocalContext.current
    // ZoneId.of throws for an id it does not recognise. Remembering by the timezone string means
    // it is parsed again only when that string changes.
    val zone = remember(session.meta.timezone) { ZoneId.of(session.meta.timezone) }
    var now by remember { mutableStateOf(LocalDateTime.now(zone)) }
    // The loop runs while the screen is composed and restarts when the zone changes. Because it
    // ticks every 30 seconds, the minutes-left text and the midnight rollover of "today" can lag
    // real time by up to 30 seconds.
    LaunchedEffect(zone) {
        while (true) {
            delay(30_000)
            now = LocalDateTime.now(zone)
        }
    }
    // Holds the order whose decline is being confirmed; null means no dialog is shown.
    var declining by remember { mutableStateOf<Order?>(null) }

    TodayContent(
        session = session,
        orders = orders,
        now = now,
        onSelect = onSelect,
        onCall = { Contact.call(context, it.client.phone) },
        onMessage = { Contact.message(context, it.client.phone, it.contactMethod) },
        onConfirm = { onChangeStatus(it, "confirmed") },
        onDecline = { declining = it },
    )

    // Clearing declining before calling onChangeStatus closes the dialog. Dismissing only clears
    // it and leaves the order's status unchanged.
    declining?.let { order ->
        ConfirmDialog(
            title = "Отклонить заявку?",
            text = "Запись ${order.client.name} будет отменена, клиент получит письмо об отмене (если у него указан email).",
            confirmLabel = "Отклонить",
            onConfirm = {
                declining = null
                onChangeStatus(order, "canceled")
            },
            onDismiss = { declining = null },
        )
    }
}

/**
 * The time comes in as now instead of being read here, so every time-based choice below follows
 * the clock the caller supplies.
 */
@Composable
fun TodayContent(
    session: Session,
    orders: List<Order>,
    now: LocalDateTime,
    onSelect: (Int) -> Unit,
    onCall: (Order) -> Unit,
    onMessage: (Order) -> Unit,
    onConfirm: (Order) -> Unit,
    onDecline: (Order) -> Unit,
) {
    // When now passes midnight, today changes and the remembered lists below are recomputed.
    val today = now.toLocalDate()
    val currency = session.meta.currency
    // Kotlin's sortedBy places null keys first, so orders without a start time head the list.
    val todayOrders = remember(orders, today) {
        orders.filter { it.date == today && it.status != "canceled" }.sortedBy { it.startTime }
    }
    // An order with no date is mapped to LocalDate.MIN and never passes the filter. Sorting by
    // startTime orders entries across days, for example a new order today at 18:00 comes before
    // one tomorrow at 09:00.
    val awaiting = remember(orders, today) {
        orders.filter { it.status == "new" && (it.date ?: LocalDate.MIN) >= today }
            .sortedBy { it.startTime }
    }
    // Новые — в верхнем блоке «Ждёт подтверждения», сюда дубль не попадает
    val dayList = todayOrders.filter { it.status != "new" }
    // Uses the end time when there is one, so an order that has started but not ended still
    // qualifies. For example, at 14:10 an order from 14:00 to 15:00 is picked and shown as in
    // progress. Orders with neither time never match, because null == true is false.
    val next = todayOrders.firstOrNull { order ->
        Status.isActive(order.status) &&
            (order.endTime ?: order.startTime)?.isAfter(now) == true
    }
    // Looks ahead only when no order today is active, whether past or future. It picks the active
    // order dated after today with the earliest start, and an order with no start time sorts last
    // through LocalDateTime.MAX.
    val upcoming = if (todayOrders.any { Status.isActive(it.status) }) null
    else {
        orders
            .filter { Status.isActive(it.status) && (it.date ?: LocalDate.MIN) > today }
            .minByOrNull { it.startTime ?: LocalDateTime.MAX }
    }

    // Item order is summary, next, then the day list or the empty state, then awaiting, then
    // upcoming. Each key is a fixed string that appears once.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Сводка дня
        item(key = "summary") {
            // The count and sum cover every order in todayOrders, including "new" ones that are
            // listed only in the awaiting block.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SummaryTile(
                    "Записей",
                    todayOrders.size.toString(),
                    Modifier.weight(1f),
                )
                // With weights 1 and 1.4, the money tile gets 1.4/2.4 of the width left after the
                // 10dp gap.
                SummaryTile(
                    "На сумму",
                    formatMoney(todayOrders.sumOf { it.shownAmount() }, currency),
                    Modifier.weight(1.4f),
                )
            }
        }

        // Следующая запись (или текущая, если уже началась, но не закончилась)
        if (next != null) {
            // The next order comes from todayOrders, so it can also appear in the day list below
            // unless its status is "new".
            item(key = "next") {
                NextCard(
                    order = next,
                    now = now,
                    currency = currency,
                    onClick = { onSelect(next.id) },
                    onCall = { onCall(next) },
                    onMessage = { onMessage(next) },
                )
            }
        }

        // When the day list is empty but there are orders awaiting, no empty state is shown; the
        // awaiting block fills that place.
        if (dayList.isNotEmpty()) {
            item(key = "today-title") { TodayTitle() }
            item(key = "today-list") {
                Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    dayList.forEach { order ->
                        StripeOrderCard(
                            order = order,
                            currency = currency,
                            onClick = { onSelect(order.id) },
                        )
                    }
                }
            }
        } else if (awaiting.isEmpty()) {
            // The shorter message is used when an upcoming card follows it.
            item(key = "empty") {
                EmptyState(
                    if (upcoming != null) "На сегодня записей нет"
                    else "На сегодня записей нет. Новые заявки с сайта появятся здесь сами",
                )
            }
        }

        if (awaiting.isNotEmpty()) {
            // Can include orders on later days; AwaitingBlock labels those with their day.
            item(key = "awaiting") {
                AwaitingBlock(
                    orders = awaiting,
                    today = today,
                    currency = currency,
                    onSelect = onSelect,
                    onConfirm = onConfirm,
                    onDecline = onDecline,
                )
            }
        }

        if (upcoming != null) {
            item(key = "upcoming-title") {
                // upcoming passed the date > today filter, so its date is set here.
                Rubric("Ближайшая · ${formatDayRubric(upcoming.date, today)}")
            }
            item(key = "upcoming") {
                StripeOrderCard(
                    order = upcoming,
                    currency = currency,
                    onClick = { onSelect(upcoming.id) },
                )
            }
        }
    }
}

@Composable
private fun TodayTitle() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("СЕГОДНЯ", style = MaterialTheme.typography.bodySmall, color = textSecondary)
        Spacer(Modifier.width(8.dp))
        // A 6dp box with a 3dp corner radius is drawn as a round dot.
        Box(Modifier.size(6.dp).clip(RoundedCornerShape(3.dp)).background(rose))
    }
}

@Composable
private fun SummaryTile(label: String, value: String, modifier: Modifier) {
    // The caller's modifier comes first so its weight applies to the whole tile, before the clip
    // and padding.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(surfaceDark)
            .padding(horizontal = 14.dp, vertical = 13.dp),
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = textSecondary, fontSize = 12.sp)
        // maxLines = 1 keeps a long money value from wrapping the tile to a second line.
        Text(
            value,
            style = MaterialTheme.typography.headlineMedium,
            fontSize = 27.sp,
            letterSpacing = 0.em,
            maxLines = 1,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

@Composable
private fun NextCard(
    order: Order,
    now: LocalDateTime,
    currency: String,
    onClick: () -> Unit,
    onCall: () -> Unit,
    onMessage: () -> Unit,
) {
    val start = order.startTime
    // The order counts as in progress from the moment now reaches its start.
    val inProgress = start != null && !start.isAfter(now)
    // toMinutes truncates, so with now 13:58:30 and start 14:30 the value is 31. A missing start
    // gives 0, which is shown only when the order is not in progress.
    val minutesLeft = if (start == null) 0L else Duration.between(now, start).toMinutes()
    AccentCard(onClick = onClick) {
        Kicker(
            if (inProgress) "Идёт сейчас" else "Следующая запись",
            color = accent300,
            icon = Ph.arrowBendDownRightFill,
        )
        Row(Modifier.padding(top = 9.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                start?.format(timeFormat) ?: "—",
                style = MaterialTheme.typography.headlineMedium,
                fontSize = 30.sp,
                letterSpacing = (-0.02).em,
                modifier = Modifier.alignByBaseline(),
            )
            Text(
                buildString {
                    // The end part appears only when an end time exists, giving text such as
                    // "–15:00 · идёт". Without an end time the text begins with the separator.
                    order.endTime?.format(timeFormat)?.let { append("–$it") }
                    append(if (inProgress) " · идёт" else " · ${formatRelative(minutesLeft)}")
                },
                style = MaterialTheme.typography.bodyMedium,
                color = textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.alignByBaseline(),
            )
        }
        Text(
            order.client.name,
            style = MaterialTheme.typography.bodyLarge,
            fontSize = 19.sp,
            modifier = Modifier.padding(top = 8.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The items line is left out when the formatted text is blank.
        formatItems(order.items).takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = accent200, fontSize = 14.sp, modifier = Modifier.padding(top = 3.dp))
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Both buttons need a non-blank phone. Without one, the empty weighted Row takes up
            // the space so the total still sits at the right edge.
            if (order.client.phone.isNotBlank()) {
                MshButton(
                    text = "Позвонить",
                    onClick = onCall,
                    modifier = Modifier.weight(1f),
                    tone = ButtonTone.Soft,
                    leadingIcon = Ph.phone,
                    height = 48.dp,
                )
                MshButton(
                    text = "Написать",
                    onClick = onMessage,
                    modifier = Modifier.weight(1f),
                    tone = ButtonTone.Secondary,
                    leadingIcon = Ph.chatCircle,
                    height = 48.dp,
                )
            } else {
                Row(Modifier.weight(1f)) { }
            }
            // Shows order.total, where the summary tile sums shownAmount; softWrap = false keeps
            // the amount on one line.
            Text(formatMoney(order.total, currency), style = MaterialTheme.typography.titleLarge, fontSize = 20.sp, softWrap = false)
        }
    }
}

@Composable
private fun AwaitingBlock(
    orders: List<Order>,
    today: LocalDate,
    currency: String,
    onSelect: (Int) -> Unit,
    onConfirm: (Order) -> Unit,
    onDecline: (Order) -> Unit,
) {
    MshCard(borderColor = rose700, contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Ph.bellRingingFill, null, tint = rose, modifier = Modifier.size(17.dp))
            Text("Ждёт подтверждения · ${orders.size}", style = MaterialTheme.typography.bodySmall, color = rose)
        }
        orders.forEachIndexed { i, order ->
            if (i > 0) RowDivider(Modifier.padding(top = 14.dp))
            // Only the date and the order lines open the order. The button row sits outside this
            // clickable column, so tapping a button does not also select the order.
            Column(Modifier.fillMaxWidth().padding(top = 9.dp).clickable { onSelect(order.id) }) {
                // Today's orders get no day label; those on other days are labelled relative to
                // today.
                if (order.date != today) {
                    Text(
                        formatDayRubric(order.date, today),
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 2.dp),
                    )
                }
                OrderLines(order, currency)
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Confirm takes effect at once. Decline goes through onDecline, which in
                // TodayScreen opens the confirmation dialog.
                MshButton("Подтвердить", onClick = { onConfirm(order) }, modifier = Modifier.weight(1f), height = 48.dp)
                MshButton("Отклонить", onClick = { onDecline(order) }, modifier = Modifier.weight(1f), tone = ButtonTone.Secondary, height = 48.dp)
            }
        }
    }
}
