/*
 * Renders one order's details as a Compose bottom sheet. The sheet shows a header with the client
 * and status, contact buttons, a block with the date, line items, total and payment, optional
 * comment and drink tiles, and action buttons that depend on the status. OrderDetailsSheet holds
 * two local flags that decide whether a cancel confirmation or a "done" payment dialog is drawn
 * over the sheet. OrderDetailsContent only reports clicks through its callbacks. Every status
 * change leaves through onChangeStatus: "confirmed" goes out directly, "canceled" only after the
 * confirm dialog, and "done" only after DoneDialogContent yields a parsed amount and a payment
 * method id.
 */
package ru.r28.msh.ui.orders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor
import ru.r28.msh.data.IdName
import ru.r28.msh.data.Order
import ru.r28.msh.data.SiteMeta
import ru.r28.msh.ui.Contact
import ru.r28.msh.ui.components.ButtonTone
import ru.r28.msh.ui.components.ConfirmDialog
import ru.r28.msh.ui.components.DialogButtons
import ru.r28.msh.ui.components.DialogTitle
import ru.r28.msh.ui.components.AmountField
import ru.r28.msh.ui.components.FieldLabel
import ru.r28.msh.ui.components.MshButton
import ru.r28.msh.ui.components.MshDialog
import ru.r28.msh.ui.components.MshSheet
import ru.r28.msh.ui.components.Ph
import ru.r28.msh.ui.components.RowDivider
import ru.r28.msh.ui.formatIntervals
import ru.r28.msh.ui.formatMoney
import ru.r28.msh.ui.theme.accent100
import ru.r28.msh.ui.theme.accent800
import ru.r28.msh.ui.theme.bg
import ru.r28.msh.ui.theme.dividerColor
import ru.r28.msh.ui.theme.rose
import ru.r28.msh.ui.theme.textSecondary
import ru.r28.msh.ui.theme.textTertiary

/**
 * Passed to the date formatter so weekday and month names come out in Russian whatever the device
 * locale is.
 */
private val ruLocale: Locale = Locale.forLanguageTag("ru-RU")

/** Деталка записи — bottom sheet. Действия по статусу: подтвердить / выполнено / отменить. */
@Composable
fun OrderDetailsSheet(
    order: Order,
    meta: SiteMeta,
    busy: Boolean,
    onDismiss: () -> Unit,
    onChangeStatus: (Order, status: String, amount: Double?, paymentMethod: String?) -> Unit,
) {
    // Captured during composition because the contact lambdas run later on click, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // Both flags are kept with remember, so they survive recomposition but reset whenever the
    // sheet leaves composition.
    var confirmCancel by remember { mutableStateOf(false) }
    var askPayment by remember { mutableStateOf(false) }

    // OrderDetailsContent is a ColumnScope extension, so it is called inside the sheet's column
    // content.
    MshSheet(onDismiss = onDismiss) {
        // Confirm calls onChangeStatus at once with no amount or method; Done and Cancel only set
        // a local flag, so a dialog must finish before the status changes.
        OrderDetailsContent(
            order = order,
            meta = meta,
            busy = busy,
            onCall = { Contact.call(context, order.client.phone) },
            onWhatsApp = { Contact.whatsApp(context, order.client.phone) },
            onTelegram = { Contact.telegram(context, order.client.phone) },
            onConfirm = { onChangeStatus(order, "confirmed", null, null) },
            onDone = { askPayment = true },
            onCancel = { confirmCancel = true },
        )
    }

    // Подтверждение отмены — диалог поверх sheet.
    if (confirmCancel) {
        // The flag is cleared before onChangeStatus so the dialog closes on the same click;
        // dismissing only clears the flag and sends nothing.
        ConfirmDialog(
            title = "Отменить запись?",
            text = "Клиент ${order.client.name} получит письмо об отмене (если у него указан email). " +
                    "Вернуть запись будет нельзя.",
            confirmLabel = "Отменить",
            onConfirm = { confirmCancel = false; onChangeStatus(order, "canceled", null, null) },
            onDismiss = { confirmCancel = false },
        )
    }
    // «Выполнено» — просим фактическую сумму и способ оплаты.
    if (askPayment) {
        // Dismissing the dialog and the dialog's own cancel button both reset askPayment;
        // confirming resets it and then sends "done" with the amount and method chosen in
        // DoneDialogContent.
        MshDialog(onDismiss = { askPayment = false }) {
            DoneDialogContent(
                order = order,
                meta = meta,
                onDismiss = { askPayment = false },
                onConfirm = { amount, method ->
                    askPayment = false
                    onChangeStatus(order, "done", amount, method)
                },
            )
        }
    }
}

/** Содержимое деталки записи. */
@Composable
fun ColumnScope.OrderDetailsContent(
    order: Order,
    meta: SiteMeta,
    busy: Boolean,
    onCall: () -> Unit,
    onWhatsApp: () -> Unit,
    onTelegram: () -> Unit,
    onConfirm: () -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    // The name column takes the leftover width through weight, so the status tag keeps its natural
    // size on the right.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text(order.client.name, style = MaterialTheme.typography.headlineSmall, fontSize = 24.sp)
            // Looks up the order's contactMethod id in meta.contactMethods; the result is null
            // when the order has no method or the id is not listed, and then it is left out of
            // info.
            val via = order.contactMethod?.let { id -> meta.contactMethods.find { it.id == id }?.name }
            // Only the non-null parts are joined with " · ". A non-blank phone plus a method named
            // "Telegram" gives "<phone> · удобно: Telegram". A blank phone with an unknown method
            // gives an empty string, and the check below then hides the line.
            val info = listOfNotNull(
                order.client.phone.takeIf { it.isNotBlank() },
                via?.let { "удобно: $it" },
            ).joinToString(" · ")
            if (info.isNotEmpty()) {
                Text(
                    info,
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = 14.sp,
                    color = textSecondary,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
        StatusTag(order.status, Modifier.padding(top = 4.dp))
    }

    // All three contact actions dial or message order.client.phone, so the whole button row is
    // skipped when the phone is blank.
    if (order.client.phone.isNotBlank()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            MshButton("Звонок", onCall, modifier = Modifier.weight(1f), tone = ButtonTone.Soft,
                leadingIcon = Ph.phone, height = 48.dp, fontSize = 14.sp)
            MshButton("WhatsApp", onWhatsApp, modifier = Modifier.weight(1f), tone = ButtonTone.Secondary,
                leadingIcon = Ph.whatsappLogo, height = 48.dp, fontSize = 14.sp)
            MshButton("Telegram", onTelegram, modifier = Modifier.weight(1f), tone = ButtonTone.Secondary,
                leadingIcon = Ph.telegramLogo, height = 48.dp, fontSize = 14.sp)
        }
    }

    // Блок услуга–время + чек + оплата.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(bg)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The date row and its divider appear only when order.date is non-null. The pattern yields
        // an abbreviated weekday, the day number and the month name, followed by the formatted
        // intervals.
        order.date?.let { d ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                Icon(Ph.clock, null, tint = textSecondary, modifier = Modifier.size(18.dp))
                Text(
                    d.format(DateTimeFormatter.ofPattern("EEE d MMMM", ruLocale)) + " · " +
                            formatIntervals(order.intervals),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            RowDivider()
        }
        // Each item gets its own row. When item.price is null the price text is omitted and the
        // weighted name fills the row.
        for (item in order.items) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text(item.name, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                if (item.price != null) {
                    Text(formatMoney(item.price, meta.currency), style = MaterialTheme.typography.bodyMedium, color = textSecondary)
                }
            }
        }
        // The total shown below comes from order.total, not from summing item prices here, so it
        // still appears when some items have no price.
        RowDivider()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Итого", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            Text(formatMoney(order.total, meta.currency), style = MaterialTheme.typography.headlineSmall, fontSize = 24.sp)
        }
        // When paid is set, the text is the amount plus the payment method name looked up by id;
        // the name suffix is dropped if meta does not list that id. When paid is null, the text
        // reads "Не внесена".
        val paidText = order.paid?.let { p ->
            val m = meta.paymentMethods.find { it.id == p.method }?.name
            formatMoney(p.amount, meta.currency) + (m?.let { " · $it" } ?: "")
        } ?: "Не внесена"
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text("Оплата", style = MaterialTheme.typography.bodySmall, color = textSecondary,
                modifier = Modifier.weight(1f))
            Text(paidText, style = MaterialTheme.typography.bodySmall, color = textSecondary)
        }
    }

    // Комментарий + напиток из анкеты.
    val drinkLabel = order.extra.drink?.let { drinkName(it) }
    // The row is shown when there is a non-blank comment, a known drink, or both.
    if (order.comment.isNotBlank() || drinkLabel != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            if (order.comment.isNotBlank()) {
                MiniBlock("Комментарий", order.comment, Modifier.weight(1f))
            }
            if (drinkLabel != null) {
                // When both blocks exist, the comment takes the weight and the drink block wraps
                // its content. When only the drink exists, it takes the full width.
                MiniBlock("Напиток", drinkLabel, if (order.comment.isNotBlank()) Modifier else Modifier.weight(1f), Ph.coffee)
            }
        }
    }

    // Действия по статусу.
    when (order.status) {
        "new" -> ActionButtons("Подтвердить", busy, onConfirm, onCancel)
        "confirmed" -> ActionButtons("Выполнено", busy, onDone, onCancel)
        else -> {} // Done/Canceled — только просмотр
    }
}

/**
 * The caller's modifier is applied first, so a weight from the row takes effect before the clip,
 * background and padding. The optional icon is drawn in rose before the value.
 */
@Composable
private fun MiniBlock(label: String, value: String, modifier: Modifier, icon: ImageVector? = null) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(15.dp))
            .background(bg)
            .padding(horizontal = 13.dp, vertical = 11.dp),
    ) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = textTertiary)
        Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (icon != null) Icon(icon, null, tint = rose, modifier = Modifier.size(16.dp))
            Text(value, style = MaterialTheme.typography.bodyMedium, fontSize = 14.sp)
        }
    }
}

/**
 * The primary button's callback differs by status: confirm for "new", the done flow for
 * "confirmed".
 */
@Composable
private fun ActionButtons(primary: String, busy: Boolean, onPrimary: () -> Unit, onCancel: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // busy is passed as loading to the primary button, while the square, text-less cancel
        // button is disabled; contentDesc gives that button an accessible description.
        MshButton(primary, onPrimary, modifier = Modifier.weight(1f), leadingIcon = Ph.check, loading = busy)
        MshButton(null, onCancel, tone = ButtonTone.Danger, leadingIcon = Ph.x,
            enabled = !busy, contentDesc = "Отменить запись", modifier = Modifier.size(56.dp))
    }
}

/** Тело диалога «Выполнено»: сумма по факту + способ оплаты. */
@Composable
fun ColumnScope.DoneDialogContent(
    order: Order,
    meta: SiteMeta,
    onDismiss: () -> Unit,
    onConfirm: (amount: Double, paymentMethod: String) -> Unit,
) {
    // Whole totals are shown without a fraction: 1500.0 becomes "1500", while 1250.5 stays
    // "1250.5". Because remember has no key, this runs once per dialog instance and later edits to
    // order do not reset the field.
    var amountText by remember {
        mutableStateOf(if (order.total == floor(order.total)) order.total.toLong().toString() else order.total.toString())
    }
    // The default is the first listed payment method, or "cash" when meta lists none.
    var method by remember { mutableStateOf(meta.paymentMethods.firstOrNull()?.id ?: "cash") }
    // A comma is accepted as the decimal separator, so "1250,5" parses to 1250.5. Empty or
    // unparsable text gives null and is flagged as an error, as is a negative value; zero is
    // allowed.
    val amount = amountText.replace(',', '.').toDoubleOrNull()
    val amountError = amount == null || amount < 0

    DialogTitle("Запись выполнена", "${order.client.name} · ${formatIntervals(order.intervals)}")
    Column {
        FieldLabel("Фактическая сумма")
        AmountField(
            value = amountText,
            onChange = { amountText = it },
            currency = meta.currency,
            isError = amountError,
            valueStyle = MaterialTheme.typography.headlineMedium,
            height = 58.dp,
        )
    }
    Column {
        FieldLabel("Способ оплаты")
        // Tiles are laid out two per row; for example, three methods give the rows [a, b] and [c].
        for (rowItems in meta.paymentMethods.chunked(2)) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (pm in rowItems) {
                    PaymentTile(pm, pm.id == method, Modifier.weight(1f)) { method = pm.id }
                }
                // On an odd last row a weighted Spacer takes the second slot, so the lone tile
                // stays half width instead of stretching.
                if (rowItems.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
    // The confirm lambda re-checks amountError, so amount!! is reached only when amount is
    // non-null and non-negative; confirmEnabled disables the button in the same case.
    DialogButtons(
        confirmLabel = "Сохранить",
        onConfirm = { if (!amountError) onConfirm(amount!!, method) },
        onDismiss = onDismiss,
        dismissLabel = "Отмена",
        confirmEnabled = !amountError,
    )
}

/** Тайл способа оплаты (иконка реагирует на выбор). */
@Composable
private fun PaymentTile(method: IdName, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Known ids map to a regular and a filled icon pair; any other id falls back to the dots pair.
    // The filled variant is used while the tile is selected.
    val (iconReg, iconFill) = when (method.id) {
        "card" -> Ph.creditCard to Ph.creditCardFill
        "cash" -> Ph.money to Ph.moneyFill
        "transfer" -> Ph.arrowsLeftRight to Ph.arrowsLeftRightFill
        else -> Ph.dotsThree to Ph.dotsThreeFill
    }
    // A selected tile gets an accent800 fill with accent100 content and no border. An unselected
    // tile is transparent with a 1dp divider-coloured border and secondary text.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) accent800 else Color.Transparent,
        contentColor = if (selected) accent100 else textSecondary,
        border = if (!selected) BorderStroke(1.dp, dividerColor) else null,
        modifier = modifier.height(50.dp),
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(if (selected) iconFill else iconReg, null, modifier = Modifier.size(18.dp))
            Text(method.name, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Maps known drink ids from the questionnaire to Russian labels; any other id is shown exactly as
 * stored.
 */
private fun drinkName(id: String): String = when (id) {
    "coffee" -> "Кофе"
    "tea" -> "Чай"
    "water" -> "Вода"
    "lemonade" -> "Лимонад"
    "nothing" -> "Ничего не нужно"
    else -> id
}
