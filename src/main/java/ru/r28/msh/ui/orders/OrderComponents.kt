/*
 * Shows orders as clickable list cards in two layouts: a plain card with a status tag underneath,
 * tinted when the order is new, and a card with a thin vertical stripe coloured by status. Both
 * layouts share OrderLines, which puts the intervals and amount on one row, then the client name
 * and an optional items line. statusTone turns the raw status string into a label and colours, and
 * both StatusTag and the stripe read from it. Adding a status therefore needs only a new branch
 * there.
 */
package ru.r28.msh.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.r28.msh.data.Order
import ru.r28.msh.ui.formatIntervals
import ru.r28.msh.ui.formatItems
import ru.r28.msh.ui.formatMoney
import ru.r28.msh.ui.components.MshCard
import ru.r28.msh.ui.components.Tag
import ru.r28.msh.ui.theme.accent
import ru.r28.msh.ui.theme.accent100
import ru.r28.msh.ui.theme.accent700
import ru.r28.msh.ui.theme.accent800
import ru.r28.msh.ui.theme.neutral500
import ru.r28.msh.ui.theme.neutral800
import ru.r28.msh.ui.theme.statusBad
import ru.r28.msh.ui.theme.statusBadBg
import ru.r28.msh.ui.theme.statusOk
import ru.r28.msh.ui.theme.statusOkBg
import ru.r28.msh.ui.theme.textPrimary
import ru.r28.msh.ui.theme.textSecondary

/** Подпись и цвета статуса; неизвестный статус показываем как есть нейтральными цветами. */
fun statusTone(status: String): StatusTone = when (status) {
    "new" -> StatusTone("Новая", accent800, accent100, accent)
    "confirmed" -> StatusTone("Подтверждена", statusOkBg, statusOk, statusOk)
    "done" -> StatusTone("Выполнена", neutral800, textSecondary, neutral500)
    "canceled" -> StatusTone("Отменена", statusBadBg, statusBad, statusBad)
    else -> StatusTone(status, neutral800, textSecondary, neutral500)
}

@Composable
fun StatusTag(status: String, modifier: Modifier = Modifier) {
    val tone = statusTone(status)
    // Only the label, container and content colours are used here; the stripe colour is read by
    // StripeOrderCard instead.
    Tag(label = tone.label, bg = tone.container, color = tone.content, modifier = modifier)
}

/** Показываемая сумма: внесённая оплата, если она есть, иначе полная сумма заказа. */
fun Order.shownAmount(): Double = paid?.amount ?: total

/** Карточка заказа в общем списке; новый заказ выделен акцентным цветом. */
@Composable
fun OrderCard(order: Order, currency: String, onClick: () -> Unit) {
    // Only status "new" gets the accent background; every other status passes null.
    MshCard(
        onClick = onClick,
        containerColor = if (order.status == "new") accent700 else null,
    ) {
        OrderLines(order = order, currency = currency)
        StatusTag(status = order.status, modifier = Modifier.padding(top = 9.dp))
    }
}

/** Карточка с полосой цвета статуса слева. */
@Composable
fun StripeOrderCard(order: Order, currency: String, onClick: () -> Unit) {
    MshCard(onClick = onClick) {
        // IntrinsicSize.Min gives the row a definite height equal to the order lines. The stripe's
        // fillMaxHeight then spans exactly that text height.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(2.dp))
                    .background(statusTone(order.status).stripe)
            )
            // The weight takes whatever width is left after the 4 dp stripe and the 12 dp gap, so
            // long text is cut inside the card.
            Column(modifier = Modifier.weight(1f)) {
                OrderLines(order = order, currency = currency)
            }
        }
    }
}

/**
 * Emits its texts straight into the caller's layout, so the caller decides how they stack.
 * StripeOrderCard wraps it in a Column for that reason.
 */
@Composable
fun OrderLines(order: Order, currency: String) {
    // A canceled order greys out the amount and the client name, but its intervals stay in the
    // default colour.
    val canceled = order.status == "canceled"
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weighted intervals text is measured after the unweighted amount. A long interval
        // string is cut with an ellipsis while the amount stays whole.
        Text(
            text = formatIntervals(order.intervals),
            style = MaterialTheme.typography.titleMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // With a payment of 500.0 on a 1200.0 total, this shows 500.0 formatted in the given
        // currency.
        Text(
            text = formatMoney(order.shownAmount(), currency),
            style = MaterialTheme.typography.titleMedium,
            color = if (canceled) textSecondary else textPrimary,
        )
    }
    Text(
        text = order.client.name,
        style = MaterialTheme.typography.bodyMedium,
        color = if (canceled) textSecondary else textPrimary,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        modifier = Modifier.padding(top = 3.dp),
    )
    val items = formatItems(order.items)
    // If the formatted items string is blank, no Text is emitted, so the card ends at the client
    // name with no empty gap.
    if (items.isNotBlank()) {
        Text(
            text = items,
            style = MaterialTheme.typography.bodySmall,
            color = textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            modifier = Modifier.padding(top = 1.dp),
        )
    }
}
