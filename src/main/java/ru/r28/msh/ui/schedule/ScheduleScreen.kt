/*
 * Shows one day's schedule: a scrolling strip of dates, a heading with the weekday and working
 * hours, and a timeline of busy and free slots for the chosen date, with a button and a sheet for
 * adding an order. ScheduleScreen holds the selected date and the sheet state. It gets the slot
 * rows from buildDayRows and passes each one to SlotLine, which wraps either BusyBlock or
 * FreeBlock. Taps flow back up: a busy block reports its order id through onSelect, while a free
 * block or the floating button opens AddOrderSheet. Only a free block presets a start time. In the
 * strip, dates that have orders other than canceled ones get a small dot.
 */
package ru.r28.msh.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.r28.msh.data.NewOrder
import ru.r28.msh.data.Order
import ru.r28.msh.data.Session
import ru.r28.msh.domain.BusySlot
import ru.r28.msh.domain.FreeSlot
import ru.r28.msh.domain.buildDayRows
import ru.r28.msh.ui.components.EmptyState
import ru.r28.msh.ui.components.MshFab
import ru.r28.msh.ui.components.Ph
import ru.r28.msh.ui.components.Rubric
import ru.r28.msh.ui.components.dashedBorder
import ru.r28.msh.ui.formatDuration
import ru.r28.msh.ui.formatItems
import ru.r28.msh.ui.formatMoney
import ru.r28.msh.ui.orders.statusTone
import ru.r28.msh.ui.theme.accent300
import ru.r28.msh.ui.theme.greenTint
import ru.r28.msh.ui.theme.neutral700
import ru.r28.msh.ui.theme.neutral900
import ru.r28.msh.ui.theme.surfaceDark
import ru.r28.msh.ui.theme.textMuted
import ru.r28.msh.ui.theme.textPrimary
import ru.r28.msh.ui.theme.textSecondary

/** Russian locale for weekday and month names. */
private val ruLocale: Locale = Locale.forLanguageTag("ru-RU")
/**
 * Shared 24-hour pattern for the slot time labels, so 9:05 in the morning prints as 09:05.
 */
private val timeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** Calendar & slot timeline for selected date. */
@Composable
fun ScheduleScreen(
    session: Session,
    orders: List<Order>,
    onSelect: (orderId: Int) -> Unit,
    onCreate: (NewOrder, onResult: (String?) -> Unit) -> Unit,
    today: LocalDate = remember(session.meta.timezone) { LocalDate.now(ZoneId.of(session.meta.timezone)) },
) {
    val meta = session.meta
    // The date is stored as an epoch-day Long in a saveable primitive state, so the selection
    // survives recreation; it starts at today.
    var selectedEpoch by rememberSaveable { mutableLongStateOf(today.toEpochDay()) }
    // Rebuilt from the saved epoch day on every recomposition; for example, epoch day 0 becomes
    // 1970-01-01.
    val selected = LocalDate.ofEpochDay(selectedEpoch)
    // This uses plain remember, unlike creating below. After recreation the sheet can reopen with
    // creating still true, but the preset start time is back to null.
    var creatingAt by remember { mutableStateOf<LocalTime?>(null) }
    var creating by rememberSaveable { mutableStateOf(false) }

    // Rows are rebuilt only when meta, the selected date or the order list changes. LocalDate
    // compares by value, so reselecting the same day reuses the cached rows.
    val rows = remember(meta, selected, orders) { buildDayRows(meta, selected, orders) }
    // Matches on the ISO day number, where Monday is 1 and Sunday is 7. A null result means the
    // day has no schedule entry, and the screen treats it as a day off.
    val workday = meta.schedule.firstOrNull { it.dow == selected.dayOfWeek.value }
    // Canceled orders never mark a date, and orders with a null date are dropped, so neither gets
    // a dot in the strip.
    val datesWithOrders = remember(orders) {
        orders.filter { it.status != "canceled" }.mapNotNull { it.date }.toSet()
    }
    // Adds up the busy rows' lengths, and a row that ends before it starts counts as zero. For
    // example, rows of 10:00–11:30 and 14:00–14:45 give 90 + 45 = 135 minutes.
    val busyMinutes = rows.filterIsInstance<BusySlot>().sumOf {
        Duration.between(it.start, it.end).toMinutes().coerceAtLeast(0L)
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            DayStrip(
                today = today,
                selected = selected,
                datesWithOrders = datesWithOrders,
                onSelect = { selectedEpoch = it.toEpochDay() },
            )
            // Full weekday name in Russian, taken from the shared locale.
            val dowName = selected.format(DateTimeFormatter.ofPattern("EEEE", ruLocale))
            // On a working day the heading shows the schedule entry's start and end as they print;
            // with no entry it says the day is a day off.
            val rubric = if (workday != null) "$dowName · ${workday.start}–${workday.end}"
                          else "$dowName · выходной"
            Rubric(label = rubric, modifier = Modifier.padding(horizontal = 16.dp)) {
                // The busy total is shown only when at least one busy minute was counted.
                if (busyMinutes > 0) {
                    Text(
                        "занято ${formatDuration(busyMinutes)}",
                        color = textSecondary,
                        fontSize = 12.sp,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The empty message depends only on whether the weekday has a schedule entry, not on
            // why no rows came back.
            if (rows.isEmpty()) {
                EmptyState(
                    message = if (workday == null) "Нерабочий день, записей нет"
                             else "В этот день записей нет",
                )
            } else {
                // The large bottom padding lets the last rows scroll up past the area covered by
                // the floating button.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys are prefixed by kind, so a busy row and a free row that share a start
                    // time still get distinct keys. Busy keys also carry the order id.
                    items(rows, key = { row ->
                        when (row) {
                            is BusySlot -> "busy-${row.order.id}-${row.start}"
                            is FreeSlot -> "free-${row.start}"
                        }
                    }) { row ->
                        SlotLine(start = row.start) {
                            // The key lambda's when has no else branch, so the row type can only
                            // be BusySlot or FreeSlot; a new subtype would need handling in both
                            // places.
                            when (row) {
                                is BusySlot -> BusyBlock(row, currency = meta.currency) {
                                    onSelect(row.order.id)
                                }
                                is FreeSlot -> FreeBlock(
                                    slotMinutes = meta.slotMinutes,
                                    onClick = { creatingAt = row.start; creating = true },
                                )
                            }
                        }
                    }
                    // The closing line is added only on working days; its fixed key keeps it
                    // separate from the slot keys.
                    if (workday != null) {
                        item(key = "after") {
                            Text(
                                "После конца смены",
                                color = textSecondary,
                                fontSize = 13.sp,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }

        // The floating button clears the preset time first, so the sheet opens with no start
        // chosen.
        MshFab(
            "Запись",
            { creatingAt = null; creating = true },
            Modifier.align(Alignment.BottomEnd).padding(16.dp),
        )
    }

    // The sheet gets the selected date, every order and the optional preset time. Its trailing
    // lambda is the only path shown here that sets creating back to false.
    if (creating) {
        AddOrderSheet(
            meta,
            selected,
            orders,
            creatingAt,
            onCreate,
        ) { creating = false }
    }
}

/**
 * A row of tappable date chips. Tapping a chip only reports the date up; the highlight changes
 * once the parent passes the new date back in.
 */
@Composable
private fun DayStrip(
    today: LocalDate,
    selected: LocalDate,
    datesWithOrders: Set<LocalDate>,
    onSelect: (LocalDate) -> Unit,
) {
    // A window of dates around today the operator can page through.
    val window = remember(today) {
        // Holds 50 consecutive dates starting seven days before today, so index 7 is today and the
        // last chip is today plus 42 days.
        val start = today.minusDays(7)
        (0 until 50).map { start.plusDays(it.toLong()) }
    }
    // Starting at index 5 puts the date two days before today first, so the opening view shows two
    // past days and then today.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = 5)
    LazyRow(
        state = state,
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(window, key = { it.toEpochDay() }) { date ->
            val isToday = date == today
            val isSelected = date == selected
            val weekday = date.format(DateTimeFormatter.ofPattern("EE", ruLocale))
            val month = date.format(DateTimeFormatter.ofPattern("MMM", ruLocale)).removeSuffix(".")
            val hasOrders = date in datesWithOrders

            // Selection takes priority over today, so selecting today shows the accent color
            // rather than the green tint.
            val container = when {
                isSelected -> accent300
                isToday -> greenTint
                else -> neutral900.copy(alpha = 0.72f)
            }
            // Dark text is used on the selected chip because its background is the light accent.
            val content = if (isSelected) neutral900 else textPrimary
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(container)
                    .clickable { onSelect(date) }
                    .width(50.dp)
                    .padding(vertical = 9.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = weekday,
                    color = if (isSelected) neutral700 else textMuted,
                    fontSize = 10.sp,
                    letterSpacing = 1.sp,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "${date.dayOfMonth}",
                    modifier = Modifier.padding(top = 2.dp),
                    style = MaterialTheme.typography.titleLarge,
                    color = content,
                    maxLines = 1,
                )
                Text(
                    text = month,
                    color = if (isSelected) neutral700 else textMuted,
                    fontSize = 10.sp,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A 4 dp order marker. It is dark on the selected chip so it stands out from the
                // accent fill, accent elsewhere, and transparent when the date has no orders,
                // which keeps every chip the same height.
                Box(
                    Modifier
                        .padding(top = 3.dp)
                        .size(4.dp)
                        .clip(RoundedCornerShape(50))
                        .background(
                            when {
                                isSelected && hasOrders -> neutral900
                                hasOrders -> accent300
                                else -> Color.Transparent
                            }
                        ),
                )
            }
        }
    }
}

/**
 * Puts the slot's start time in a fixed 46 dp column. The top padding lowers the label to sit
 * beside the block's content, and weight gives the block all the remaining width.
 */
@Composable
private fun SlotLine(start: LocalTime, block: @Composable () -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = start.format(timeFormat),
            modifier = Modifier.width(46.dp).padding(top = 15.dp),
            color = textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Box(Modifier.weight(1f)) { block() }
    }
}

/**
 * A dashed, fixed-height box for an empty slot. Its label shows the configured slot length passed
 * in, not the size of any actual gap.
 */
@Composable
private fun FreeBlock(slotMinutes: Int, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .dashedBorder(neutral700, 18.dp),
        shape = RoundedCornerShape(18.dp),
        color = Color.Transparent,
        contentColor = accent300,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ph.plus, null, Modifier.size(16.dp))
            Text(
                "Свободно · ${formatDuration(slotMinutes.toLong())}",
                fontSize = 14.sp,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * A card for one booked slot, with a status-colored stripe on the left; its height grows with the
 * visit's length.
 */
@Composable
private fun BusyBlock(row: BusySlot, currency: String, onClick: () -> Unit) {
    val order = row.order
    val tone = statusTone(order.status)
    // Negative lengths are clamped to zero. The height below uses integer division: 90 min gives
    // 180/3 + 56 = 116 dp, and 50 min gives 33 + 56 = 89 dp. Anything under 30 min falls below 76
    // and is raised to 76 dp.
    val minutes = Duration.between(row.start, row.end).toMinutes().coerceAtLeast(0L)
    // Taller blocks for longer visits, never below the minimum height.
    val height = (2L * minutes / 3L + 56L).coerceAtLeast(76L).toInt().dp
    val items = formatItems(order.items)
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = surfaceDark,
        contentColor = textPrimary,
    ) {
        Column(
            modifier = Modifier
                .heightIn(min = height)
                .drawBehind {
                    // drawBehind is placed before the padding, so the 3 dp stripe runs the block's
                    // full height, padding included.
                    drawRect(tone.stripe, Offset.Zero, Size(3.dp.toPx(), size.height))
                }
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    order.client.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Shows the paid amount when a payment exists, and the order total otherwise.
                Text(
                    formatMoney(order.paid?.amount ?: order.total, currency),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Visits shorter than an hour fold the status into the items line, in lowercase,
            // unless the order is confirmed. For example, a 45-min visit gets the items text
            // followed by " · " and the label.
            val suffix = if (minutes < 60 && order.status != "confirmed") {
                " · ${tone.label.lowercase()}"
            } else {
                ""
            }
            Text(
                items + suffix,
                modifier = Modifier.padding(top = 3.dp),
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Visits of an hour or more get their own line instead, with the status label and the
            // length drawn in the stripe color, so the suffix above is always empty here.
            if (minutes >= 60) {
                Text(
                    "${tone.label} · ${formatDuration(minutes)}",
                    modifier = Modifier.padding(top = 6.dp),
                    color = tone.stripe,
                    fontSize = 12.sp,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
