/*
 * Compose form for creating one booking on a given date: client name and phone, catalog items, one
 * or more free time slots, an optional total, email and a comment. AddOrderSheet wraps
 * AddOrderForm in MshSheet and keeps its own busy flag, which the form updates through onBusy so
 * the sheet ignores dismissal while a request is running. On submit the form builds a NewOrder and
 * passes it to onCreate together with a callback. That callback has to be called to leave the busy
 * state. A null result closes the form through onDone, and a non-null one is shown as an error.
 */
package ru.r28.msh.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import kotlin.math.floor

import ru.r28.msh.data.NewOrder
import ru.r28.msh.data.Order
import ru.r28.msh.data.SiteMeta
import ru.r28.msh.domain.freeSlots
import ru.r28.msh.ui.formatMoney
import ru.r28.msh.ui.formatWeekdayShortDay
import ru.r28.msh.ui.components.ButtonTone
import ru.r28.msh.ui.components.ErrorLine
import ru.r28.msh.ui.components.LabeledField
import ru.r28.msh.ui.components.MshButton
import ru.r28.msh.ui.components.MshChip
import ru.r28.msh.ui.components.MshSheet
import ru.r28.msh.ui.components.MshTextField
import ru.r28.msh.ui.components.SheetHeader
import ru.r28.msh.ui.theme.accent100
import ru.r28.msh.ui.theme.accent700
import ru.r28.msh.ui.theme.accent900
import ru.r28.msh.ui.theme.textSecondary

/**
 * Used both for labels and for the slotTimes sent in NewOrder, so the shown and submitted times
 * share one form, e.g. 09:30.
 */
private val timeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Лист создания новой записи. Время выбирается только из свободных слотов;
 * пока запрос идёт, лист не закрывается.
 */
@Composable
fun AddOrderSheet(
    meta: SiteMeta,
    date: LocalDate,
    orders: List<Order>,
    initialTime: LocalTime?,
    onCreate: (NewOrder, (error: String?) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    // Separate from the form's own busy flag and synced with it only through onBusy.
    var busy by remember { mutableStateOf(false) }

    // Dismissal from the sheet itself is ignored while busy; the form closes it by calling
    // onDismiss directly as onDone.
    MshSheet(onDismiss = { if (!busy) onDismiss() }) {
        AddOrderForm(
            meta = meta,
            date = date,
            orders = orders,
            initialTime = initialTime,
            onBusy = { busy = it },
            onCreate = onCreate,
            onDone = onDismiss,
        )
    }
}

@Composable
fun ColumnScope.AddOrderForm(
    meta: SiteMeta,
    date: LocalDate,
    orders: List<Order>,
    initialTime: LocalTime?,
    onBusy: (Boolean) -> Unit,
    onCreate: (NewOrder, (String?) -> Unit) -> Unit,
    onDone: () -> Unit,
) {
    // Recomputed only when meta, date or orders change; otherwise the same slot list is reused
    // across recompositions.
    val free = remember(meta, date, orders) { freeSlots(meta, date, orders) }

    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    // null — сумма считается из выбранных услуг; число — осознанный вводимый итог.
    var customTotal by remember { mutableStateOf<String?>(null) }
    // Selected catalog ids in click order; this order is sent unchanged as itemIds.
    val itemIds = remember { mutableStateListOf<String>() }
    // Можно выбрать несколько слотов; initialTime отмечен заранее, если он свободен.
    val times = remember {
        mutableStateListOf<LocalTime>().apply {
            // Seeded once, since remember has no keys: initialTime is preselected only if it is
            // among the free slots at first composition, otherwise the list starts empty.
            if (initialTime != null && initialTime in free) add(initialTime)
        }
    }
    // Drives the enabled state of every input and the loading state of the submit button.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Sum of prices of the selected catalog entries, e.g. items priced 1500 and 700 give 2200.0.
    val computed = meta.catalog.filter { it.id in itemIds }.sumOf { it.price }
    // A comma is accepted as the decimal mark: "1500,5" parses to 1500.5, while "1 500" fails to
    // parse because spaces are kept.
    val totalValue = customTotal?.replace(',', '.')?.toDoubleOrNull()
    // Only a typed total can be invalid: unparsable or negative. A null customTotal means the
    // automatic sum and is never flagged.
    val totalBad = customTotal != null && (totalValue == null || totalValue < 0)
    // Email, comment and total are optional; name, phone, at least one item and at least one slot
    // are required.
    val canSubmit = name.isNotBlank() && phone.isNotBlank() && itemIds.isNotEmpty() &&
        times.isNotEmpty() && !totalBad

    // The header shows the earliest selected slot, not the first one clicked; with no slot
    // selected only the date is shown.
    val first = times.minOrNull()
    SheetHeader(
        chip = "Новая запись",
        title = buildString {
            append(formatWeekdayShortDay(date))
            first?.let { append(" · ").append(it.format(timeFormat)) }
        },
    )

    LabeledField(label = "Имя") {
        MshTextField(
            value = name,
            onValueChange = { name = it; error = null },
            enabled = !busy,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next,
            ),
        )
    }
    LabeledField(label = "Телефон") {
        MshTextField(
            value = phone,
            onValueChange = { phone = it; error = null },
            placeholder = "+7",
            enabled = !busy,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Next,
            ),
        )
    }

    // Услуги — крупные чипы, цена указана на подписи.
    LabeledField(label = meta.labels.items) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            meta.catalog.forEach { item ->
                MshChip(
                    label = "${item.name} · ${formatMoney(item.price, meta.currency)}",
                    selected = item.id in itemIds,
                    onClick = {
                        if (item.id in itemIds) itemIds.remove(item.id) else itemIds.add(item.id)
                        error = null
                    },
                    large = true,
                    enabled = !busy,
                )
            }
        }
    }

    // Время — только свободные слоты.
    LabeledField(label = "Время") {
        // With no free slots nothing can be added to times, so submit stays disabled unless a slot
        // was seeded.
        if (free.isEmpty()) {
            Text(
                text = "На этот день свободного времени нет",
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Any subset of free slots may be chosen; they need not be adjacent.
                free.forEach { slot ->
                    val label = slot.format(timeFormat)
                    MshChip(
                        label = label,
                        selected = slot in times,
                        onClick = {
                            if (slot in times) times.remove(slot) else times.add(slot)
                            error = null
                        },
                        large = true,
                        enabled = !busy,
                    )
                }
            }
        }
    }

    // Сумма и email в одну строку.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        LabeledField(label = "Сумма", modifier = Modifier.weight(1f)) {
            // Shows the typed text if any, else the computed sum (2200.0 shows "2200"), else
            // empty. Clearing the field sets customTotal back to null, so it falls back to the
            // computed sum.
            MshTextField(
                value = customTotal ?: if (computed > 0) formatAmount(computed) else "",
                onValueChange = { customTotal = it.ifBlank { null }; error = null },
                placeholder = "0",
                enabled = !busy,
                isError = totalBad,
                containerColor = accent900,
                textStyle = MaterialTheme.typography.titleLarge.copy(color = accent100),
                suffix = {
                    Text(
                        text = meta.currency,
                        color = textSecondary,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.padding(end = 10.dp),
                    )
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                focusedBorder = accent700,
            )
        }
        LabeledField(label = "Email", modifier = Modifier.weight(1f)) {
            MshTextField(
                value = email,
                onValueChange = { email = it; error = null },
                placeholder = "необязательно",
                enabled = !busy,
                textStyle = MaterialTheme.typography.bodyMedium,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                ),
            )
        }
    }
    LabeledField(label = "Комментарий") {
        // Unlike the other fields, editing the comment does not clear a shown error.
        MshTextField(
            value = comment,
            onValueChange = { comment = it },
            placeholder = "Например: первый визит",
            singleLine = false,
            enabled = !busy,
            textStyle = MaterialTheme.typography.bodyMedium,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        )
    }

    // error is set only by the onCreate callback and cleared by edits to the other fields, chip
    // clicks or a new submit.
    error?.let { ErrorLine(it) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MshButton(
            text = "Отмена",
            onClick = onDone,
            modifier = Modifier.weight(1f),
            tone = ButtonTone.Secondary,
            enabled = !busy,
        )
        // Both busy flags are raised before onCreate, so the sheet cannot be dismissed during the
        // request. Text fields are trimmed, date goes out via LocalDate.toString as ISO
        // yyyy-MM-dd, and slots are sorted ascending. totalPrice is null unless the user typed a
        // total; canSubmit guarantees that a typed total has parsed.
        MshButton(
            text = "Записать",
            onClick = {
                busy = true
                onBusy(true)
                error = null
                val order = NewOrder(
                    name = name.trim(),
                    phone = phone.trim(),
                    email = email.trim(),
                    date = date.toString(),
                    itemIds = itemIds.toList(),
                    slotTimes = times.sorted().map { it.format(timeFormat) },
                    comment = comment.trim(),
                    totalPrice = if (customTotal != null) totalValue else null,
                )
                onCreate(order) { problem ->
                    busy = false
                    // Clearing busy here is the only way out of the busy state; if onCreate never
                    // calls back, the form stays locked.
                    onBusy(false)
                    // Success closes the form; a failure keeps all inputs and shows the returned
                    // message.
                    if (problem == null) onDone() else error = problem
                }
            },
            modifier = Modifier.weight(1.6f),
            loading = busy,
            enabled = canSubmit,
        )
    }
}

/**
 * Whole values drop the fraction (2200.0 gives "2200"); others use a comma to match the input
 * parser (2200.5 gives "2200,5").
 */
private fun formatAmount(value: Double): String =
    if (value == floor(value)) value.toLong().toString() else value.toString().replace('.', ',')
