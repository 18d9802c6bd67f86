/*
 * Shows a form for creating or editing one money record, an expense or an income, inside a sheet.
 * ExpenseSheet wraps ExpenseForm and supplies today's date. ExpenseForm keeps the amount, date,
 * category, note and dialog flags in remembered state, seeded from the target's transaction or
 * from defaults. Save, delete and add-category calls each receive a callback, and any non-null
 * string passed to it appears in the form's error line. Two flags open the new-category dialog and
 * the delete confirmation.
 */
package ru.r28.msh.ui.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlin.math.floor
import ru.r28.msh.data.SiteMeta
import ru.r28.msh.ui.formatMoney
import ru.r28.msh.ui.formatShortDay
import ru.r28.msh.ui.formatWeekdayShortDay
import ru.r28.msh.ui.components.AmountField
import ru.r28.msh.ui.components.ButtonTone
import ru.r28.msh.ui.components.ConfirmDialog
import ru.r28.msh.ui.components.DialogButtons
import ru.r28.msh.ui.components.DialogTitle
import ru.r28.msh.ui.components.ErrorLine
import ru.r28.msh.ui.components.LabeledField
import ru.r28.msh.ui.components.MshButton
import ru.r28.msh.ui.components.MshChip
import ru.r28.msh.ui.components.MshDialog
import ru.r28.msh.ui.components.MshSheet
import ru.r28.msh.ui.components.MshTextField
import ru.r28.msh.ui.components.Ph
import ru.r28.msh.ui.components.SheetHeader
import ru.r28.msh.ui.theme.textSecondary

/**
 * Шторка записи о движении денег. Расход: сумма, дата, категория, заметка.
 * Доход — без категории: сумма, дата, заметка. «Своя» добавляет новую категорию.
 */
@Composable
fun ExpenseSheet(
    target: ExpenseTarget,
    state: FinanceUiState,
    meta: SiteMeta,
    onDismiss: () -> Unit,
    onSave: (Double, LocalDate, Int?, String, (String?) -> Unit) -> Unit,
    onDelete: ((String?) -> Unit) -> Unit,
    onAddCategory: (String, (String?) -> Unit) -> Unit,
) {
    // The date is read once per composition and passed in as `now`, so the "today" label and the
    // reset button use the device's current date.
    MshSheet(onDismiss = onDismiss) {
        ExpenseForm(target, state, meta, LocalDate.now(), onSave, onDelete, onAddCategory)
    }
}

@Composable
fun ColumnScope.ExpenseForm(
    target: ExpenseTarget,
    state: FinanceUiState,
    meta: SiteMeta,
    now: LocalDate,
    onSave: (Double, LocalDate, Int?, String, (String?) -> Unit) -> Unit,
    onDelete: ((String?) -> Unit) -> Unit,
    onAddCategory: (String, (String?) -> Unit) -> Unit,
) {
    // A null transaction means a new record. A non-null one seeds the fields, shows the delete
    // button and changes the save label.
    val tx = target.transaction
    val range = state.range
    // Новая запись получает сегодняшнюю дату, если она внутри периода, иначе его последний день.
    val initialDate = if (now <= range.to && now >= range.from) now else range.to
    var amountText by remember {
        // Whole amounts are shown without a fraction: 1500.0 becomes "1500" and 1500.5 stays
        // "1500.5". A new record starts with an empty field.
        mutableStateOf(
            tx?.amount?.let { if (it == floor(it)) it.toLong().toString() else it.toString() } ?: "")
    }
    // `remember` has no keys, so these initial values are read only when the form first enters
    // composition.
    var date by remember { mutableStateOf(tx?.date ?: initialDate) }
    var categoryId by remember { mutableStateOf(tx?.categoryId) }
    var note by remember { mutableStateOf(tx?.note ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    var newCategory by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // A comma is accepted as the decimal separator, so "12,5" parses as 12.5. Text that cannot be
    // parsed gives null.
    val amount = amountText.replace(',', '.').toDoubleOrNull()
    // Empty, unparsable, zero and negative amounts are invalid, and that disables the save button.
    val valid = amount != null && amount > 0

    // A new record always gets the expense header, because `tx` is null.
    SheetHeader(if (tx?.isIncome == true) "Доход" else "Расход")
    // Automatic records explain their origin: those with an orderId came from a completed order,
    // and the rest came from a recurring expense.
    if (tx?.isAutomatic == true) {
        Text(
            if (tx.orderId != null) "Записан сам при отметке «Выполнено»."
            else "Записан сам из регулярного расхода.",
            style = MaterialTheme.typography.bodySmall, color = textSecondary)
    }
    // Typing clears any shown error. The field is marked red only when it is non-empty and
    // invalid, so an empty field is not flagged.
    AmountField(amountText, { amountText = it; error = null }, meta.currency,
        isError = amountText.isNotEmpty() && !valid)
    LabeledField("Дата") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            MshButton("−1 день", { date = date.minusDays(1) }, tone = ButtonTone.Secondary,
                height = 48.dp, fontSize = 14.sp)
            // Today and yesterday get a word prefix before the short day. Any other date shows the
            // weekday with the short day.
            val label = when (date) {
                now -> "Сегодня · ${formatShortDay(date)}"
                now.minusDays(1) -> "Вчера · ${formatShortDay(date)}"
                else -> formatWeekdayShortDay(date)
            }
            // Pressing the middle button resets the date to `now`.
            MshButton(label, { date = now }, modifier = Modifier.weight(1f),
                tone = ButtonTone.Tonal, height = 48.dp)
            MshButton("+1 день", { date = date.plusDays(1) }, tone = ButtonTone.Secondary,
                height = 48.dp, fontSize = 14.sp)
        }
    }
    // Categories are hidden only for an existing income record. A new record always shows them.
    if (tx?.isIncome != true) {
        LabeledField("Категория") {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping the selected chip clears the category to null, and tapping another chip
                // selects that one, so at most one category is selected.
                state.categories.forEach { c ->
                    MshChip(label = c.name, selected = categoryId == c.id,
                        onClick = { categoryId = if (categoryId == c.id) null else c.id },
                        singleLine = true)
                }
                // This chip is never shown as selected. It only opens the new-category dialog.
                MshChip(label = "Своя", selected = false, onClick = { newCategory = true },
                    leadingIcon = Ph.plus, bordered = true)
            }
        }
    }
    LabeledField("Заметка") {
        MshTextField(value = note, onValueChange = { note = it }, placeholder = "Например: воск и полоски",
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            textStyle = MaterialTheme.typography.bodyMedium)
    }
    // The message can come from the save, delete or add-category callback.
    error?.let { ErrorLine(it) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp)
    ) {
        if (tx != null) {
            MshButton(null, { confirmDelete = true }, tone = ButtonTone.Danger, leadingIcon = Ph.trash,
                enabled = !state.busy, modifier = Modifier.size(56.dp),
                contentDesc = "Удалить")
        }
        // `valid` guarantees that `amount` is non-null here. The note is trimmed before it is
        // passed on.
        MshButton(if (tx == null) "Записать" else "Сохранить", onClick = {
            if (valid) onSave(amount!!, date, categoryId, note.trim()) { error = it }
        }, enabled = valid, loading = state.busy, modifier = Modifier.weight(1f))
    }

    if (newCategory) {
        NewCategoryDialog(
            onDismiss = { newCategory = false },
            onConfirm = { name ->
                onAddCategory(name) { err -> if (err == null) newCategory = false else error = err }
            },
        )
    }
    // The null check also lets `tx` be used as non-null inside the dialog.
    if (confirmDelete && tx != null) {
        ConfirmDialog(
            title = "Удалить запись о деньгах?",
            text = if (tx.orderId != null)
                "Доход ${formatMoney(tx.amount, meta.currency)} по записи клиента исчезнет из статистики и из карточки записи."
            else "Строка на ${formatMoney(tx.amount, meta.currency)} исчезнет из статистики.",
            confirmLabel = "Удалить",
            onConfirm = { confirmDelete = false; onDelete { err -> error = err } },
            onDismiss = { confirmDelete = false },
        )
    }
}

/**
 * The dialog keeps its own name text, and the confirm button is enabled only for non-blank input.
 * The name is passed on trimmed, and whether the dialog closes is left to the caller's `onDismiss`
 * or flag.
 */
@Composable
private fun NewCategoryDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var name by remember { mutableStateOf("") }
    MshDialog(onDismiss = onDismiss) {
        DialogTitle("Новая категория")
        MshTextField(value = name, onValueChange = { name = it }, placeholder = "Например: обучение",
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences))
        DialogButtons(
            confirmLabel = "Добавить",
            onConfirm = { onConfirm(name.trim()) },
            onDismiss = onDismiss, confirmEnabled = name.isNotBlank(),
        )
    }
}
