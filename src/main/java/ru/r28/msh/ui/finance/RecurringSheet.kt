/*
 * Lists the monthly recurring expenses inside MshSheet and offers a form to add another one.
 * RecurringSheet only wraps RecurringForm. The form keeps its inputs in remembered local state,
 * checks the amount, and passes adds and disables to the onAdd and onDelete callbacks. Those
 * callbacks answer through an onResult lambda with an error message or null. Both kinds of result
 * go into one shared error value, which is shown above the add button.
 */
package ru.r28.msh.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import ru.r28.msh.data.RecurringExpense
import ru.r28.msh.data.SiteMeta
import ru.r28.msh.ui.formatMoney
import ru.r28.msh.ui.components.ButtonTone
import ru.r28.msh.ui.components.ErrorLine
import ru.r28.msh.ui.components.FadeDivider
import ru.r28.msh.ui.components.LabeledField
import ru.r28.msh.ui.components.MshButton
import ru.r28.msh.ui.components.MshChip
import ru.r28.msh.ui.components.MshSheet
import ru.r28.msh.ui.components.MshTextField
import ru.r28.msh.ui.components.SheetHeader
import ru.r28.msh.ui.theme.bg
import ru.r28.msh.ui.theme.surfaceDark
import ru.r28.msh.ui.theme.textSecondary

/**
 * «Регулярные расходы» — список ежемесячных расходов и форма добавления нового.
 */
@Composable
fun RecurringSheet(
    state: FinanceUiState,
    meta: SiteMeta,
    onDismiss: () -> Unit,
    onAdd: (amount: Double, dayOfMonth: Int, categoryId: Int?, note: String, month: LocalDate, onResult: (String?) -> Unit) -> Unit,
    onDelete: (id: Int, onResult: (String?) -> Unit) -> Unit,
) {
    // RecurringForm is a ColumnScope extension, so this call needs the sheet's content lambda to
    // provide a ColumnScope; the form's items are stacked directly in that column.
    MshSheet(onDismiss = onDismiss) {
        RecurringForm(state = state, meta = meta, onAdd = onAdd, onDelete = onDelete)
    }
}

@Composable
fun ColumnScope.RecurringForm(
    state: FinanceUiState,
    meta: SiteMeta,
    onAdd: (Double, Int, Int?, String, LocalDate, (String?) -> Unit) -> Unit,
    onDelete: (Int, (String?) -> Unit) -> Unit,
) {
    // These values are held with remember, so they survive recomposition but start over once the
    // form leaves the composition.
    var title by remember { mutableStateOf("") }
    var amountText by remember { mutableStateOf("") }
    var day by remember { mutableIntStateOf(1) }
    var categoryId by remember { mutableStateOf<Int?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // A comma is accepted as the decimal separator: "12,5" parses to 12.5 and is valid, while "0",
    // "-3" and "abc" give a null or non-positive amount and the form is invalid.
    val amt = amountText.replace(',', '.').toDoubleOrNull()
    val valid = amt != null && amt > 0

    SheetHeader("Регулярные расходы")

    // With no recurring entries, an explanatory hint is shown instead of an empty list; the add
    // form below is always shown.
    if (state.recurring.isEmpty()) {
        Text(
            "Пока ничего нет. Добавьте аренду или другой расход, который повторяется каждый месяц, — он будет записываться сам.",
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            // Each row's disable action sends its id to onDelete and writes the callback result
            // into error, so a failure message appears above the button and a null result clears
            // it.
            state.recurring.forEach { row ->
                RecurringRow(
                    item = row,
                    meta = meta,
                    busy = state.busy,
                    onDisable = { onDelete(row.id) { error = it } },
                )
            }
        }
    }

    FadeDivider(Modifier.padding(vertical = 2.dp))
    Text("ДОБАВИТЬ", color = textSecondary, style = MaterialTheme.typography.labelMedium)

    Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        LabeledField("Название", Modifier.weight(1.4f)) {
            MshTextField(
                value = title,
                onValueChange = { title = it; error = null },
                placeholder = "Например, интернет",
                textStyle = MaterialTheme.typography.bodyMedium,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
        }
        LabeledField("Сумма", Modifier.weight(1f)) {
            // The error highlight appears only for non-empty text that fails to parse, so a field
            // the user has not touched yet is not shown as wrong.
            MshTextField(
                value = amountText,
                onValueChange = { amountText = it; error = null },
                placeholder = "0 ${meta.currency}",
                isError = amountText.isNotEmpty() && !valid,
                textStyle = MaterialTheme.typography.bodyMedium,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
    }

    LabeledField("День месяца") {
        DayOfMonthPicker(day = day, onPick = { day = it })
    }

    if (state.categories.isNotEmpty()) {
        LabeledField("Категория") {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping the selected chip again sets categoryId back to null, so at most one
                // category is chosen and "no category" can be selected again.
                state.categories.forEach { category ->
                    MshChip(
                        label = category.name,
                        selected = categoryId == category.id,
                        onClick = { categoryId = if (categoryId == category.id) null else category.id },
                        height = 40.dp,
                        horizontalPadding = 13.dp,
                        singleLine = true,
                    )
                }
            }
        }
    }

    // This single error slot is shared by add and disable results, and editing either text field
    // clears it.
    error?.let { ErrorLine(it) }

    // The button is enabled only for a valid amount, and onClick checks valid again, which is what
    // makes the amt!! below non-null.
    MshButton(
        text = "Добавить расход",
        enabled = valid,
        loading = state.busy,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp),
        onClick = {
            if (valid) {
                // Месяц передаётся первым числом текущего месяца.
                val firstOfMonth = LocalDate.now().withDayOfMonth(1)
                // The trimmed title is passed as the note, and the month is always the first day
                // of the current month; a tap on the 17th sends the 1st of the same month.
                onAdd(
                    amt!!,
                    day,
                    categoryId,
                    title.trim(),
                    firstOfMonth,
                ) { result ->
                    error = result
                    // A null result means success: only the amount and title are cleared, so the
                    // chosen day and category stay set for the next entry.
                    if (result == null) {
                        amountText = ""
                        title = ""
                    }
                }
            }
        },
    )
}

@Composable
private fun RecurringRow(
    item: RecurringExpense,
    meta: SiteMeta,
    busy: Boolean,
    onDisable: () -> Unit,
) {
    // The note is used as the heading; if it is blank, the category name is used instead, and if
    // that is null too, the fixed fallback "Расход" is shown.
    val title = item.note.ifBlank { item.category ?: "Расход" }
    // alpha comes first so the dimming covers the whole row, and padding comes after background so
    // the fill also covers the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (item.active) 1f else 0.55f)
            .clip(RoundedCornerShape(18.dp))
            .background(bg)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = buildString {
                    append(formatMoney(item.amount, meta.currency))
                    append(" · ")
                    append("${item.dayOfMonth}-го числа")
                    // The category is added to the subtitle only when a note exists and the
                    // category differs from the heading; this stops it from being shown twice when
                    // the heading already came from the category.
                    item.category.takeIf { item.note.isNotBlank() && it != title }?.let { append(" · $it") }
                    if (!item.active) append(" · выключен")
                },
                style = MaterialTheme.typography.bodySmall,
                color = textSecondary,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // Inactive rows are dimmed, marked with a suffix and get no button, so only active entries
        // can be disabled, and only while the state is not busy.
        if (item.active) {
            MshButton(
                text = "Выключить",
                tone = ButtonTone.Secondary,
                fontSize = 14.sp,
                contentPadding = 13.dp,
                height = 44.dp,
                enabled = !busy,
                onClick = onDisable,
            )
        }
    }
}

@Composable
private fun DayOfMonthPicker(day: Int, onPick: (Int) -> Unit) {
    // Only the menu's open flag is held here; the chosen day belongs to the caller and comes back
    // through onPick.
    var expanded by remember { mutableStateOf(false) }
    // The text field is disabled and cannot take input, so the transparent Box layered over it,
    // sized with matchParentSize, catches the tap that opens the menu.
    Box(contentAlignment = Alignment.TopStart) {
        MshTextField(
            value = day.toString(),
            onValueChange = { /* read-only */ },
            enabled = false,
            textStyle = MaterialTheme.typography.bodyMedium,
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) },
        )
        // Прозрачная кнопка поверх — открывает меню
        Box(
            Modifier
                .matchParentSize()
                .clip(RoundedCornerShape(15.dp))
                .clickable { expanded = true },
        )
        // The menu's height is capped at 320.dp, so the 31 entries scroll inside it instead of
        // stretching over the screen.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier
                .width(120.dp)
                .heightIn(max = 320.dp),
            shape = RoundedCornerShape(15.dp),
            containerColor = surfaceDark,
        ) {
            // Every day from 1 to 31 is offered; picking one reports it and closes the menu.
            for (d in 1..31) {
                DropdownMenuItem(
                    text = { Text(d.toString()) },
                    onClick = {
                        onPick(d)
                        expanded = false
                    },
                )
            }
        }
    }
}
