/*
 * Builds the money tab from a FinanceUiState and sends every user action to FinanceViewModel. The
 * screen keeps only which sheet is open and reads everything else from state. Period chips and
 * arrows call setPeriod and shift; the summary drives the tiles, chart and statistics; and
 * transactions become tappable rows. A row tap or the new-expense button sets target, which shows
 * ExpenseSheet, and the save and delete callbacks clear it only when the view model reports no
 * error. The recurring button asks the view model to load data before it shows RecurringSheet.
 */
package ru.r28.msh.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.r28.msh.data.FinanceBucket
import ru.r28.msh.data.FinanceSummary
import ru.r28.msh.data.SiteMeta
import ru.r28.msh.data.Transaction
import ru.r28.msh.domain.FinancePeriod
import ru.r28.msh.domain.bucketLabel
import ru.r28.msh.ui.formatMoney
import ru.r28.msh.ui.formatPercent
import ru.r28.msh.ui.formatShortDay
import ru.r28.msh.ui.components.ButtonTone
import ru.r28.msh.ui.components.ErrorLine
import ru.r28.msh.ui.components.MshButton
import ru.r28.msh.ui.components.MshCard
import ru.r28.msh.ui.components.MshChip
import ru.r28.msh.ui.components.Rubric
import ru.r28.msh.ui.components.StatTile
import ru.r28.msh.ui.theme.rose
import ru.r28.msh.ui.theme.statusOk
import ru.r28.msh.ui.theme.textSecondary

/** Высота самого высокого столбика графика. */
private val CHART_HEIGHT = 96.dp

/**
 * Вкладка «Деньги»: период, итоги, график, статистика, категории и записи.
 * Новый расход и правка записи — в [ExpenseSheet], регулярные — в [RecurringSheet].
 */
@Composable
fun FinanceScreen(meta: SiteMeta, state: FinanceUiState, vm: FinanceViewModel) {
    // Открытая шторка записи: null — закрыта, ExpenseTarget(null) — новый расход.
    var target by remember { mutableStateOf<ExpenseTarget?>(null) }
    // Both flags use plain remember, so which sheet is open is lost on a configuration change or
    // when the screen leaves composition.
    var showRecurring by remember { mutableStateOf(false) }

    // The whole tab scrolls as one column; the sheets are emitted after it as siblings, outside
    // the scroll.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per FinancePeriod entry, in declaration order, and the chip equal
            // to state.period is selected.
            FinancePeriod.entries.forEach { period ->
                MshChip(
                    period.title,
                    selected = period == state.period,
                    onClick = { vm.setPeriod(period) },
                )
            }
        }
        // ── Отрезок: назад, название, вперёд (не дальше текущего) ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrows step the range through shift(-1) and shift(1). Only the forward arrow
            // depends on canGoForward; the back arrow is always enabled.
            MshButton("←", onClick = { vm.shift(-1) }, tone = ButtonTone.Secondary, height = 44.dp)
            Text(
                state.range.title,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            MshButton(
                "→", onClick = { vm.shift(1) }, enabled = state.canGoForward,
                tone = ButtonTone.Secondary, height = 44.dp,
            )
        }

        // The error line appears above the summary and does not hide any data that state still
        // holds.
        state.error?.let { ErrorLine(it) }

        // The tiles appear only once a summary exists. With a null summary this block, the chart
        // and the statistics are skipped, but the buttons and the transaction list still render.
        state.summary?.let { summary ->
            // Три плитки в ряд: значения уменьшены, чтобы длинные суммы помещались.
            val tiny = MaterialTheme.typography.titleLarge.copy(fontSize = 18.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // All three amounts go through formatMoney with meta.currency; profit is shown as
                // given, with no sign or color of its own.
                StatTile(
                    value = formatMoney(summary.income, meta.currency),
                    label = "доход",
                    modifier = Modifier.weight(1f),
                    valueStyle = tiny,
                )
                StatTile(
                    value = formatMoney(summary.expense, meta.currency),
                    label = "расход",
                    modifier = Modifier.weight(1f),
                    valueStyle = tiny,
                )
                StatTile(
                    value = formatMoney(summary.profit, meta.currency),
                    label = "прибыль",
                    modifier = Modifier.weight(1f),
                    valueStyle = tiny,
                )
            }
        }

        // Новый расход opens ExpenseSheet with ExpenseTarget(null), which carries no existing
        // transaction. Регулярные calls loadRecurring before it sets the flag, and the sheet then
        // reads its data from state.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            MshButton(
                "Новый расход", onClick = { target = ExpenseTarget(null) },
                modifier = Modifier.weight(1f),
            )
            MshButton(
                "Регулярные", onClick = { vm.loadRecurring(); showRecurring = true },
                tone = ButtonTone.Secondary, modifier = Modifier.weight(1f),
            )
        }

        // The summary is unwrapped a second time because the action buttons sit between the tiles
        // and the chart.
        state.summary?.let { summary ->
            if (summary.buckets.isNotEmpty()) {
                Rubric("Динамика")
                // The chart is only reached with non-empty buckets, which the maxOf call inside
                // BucketChart needs, since maxOf throws on an empty list.
                BucketChart(summary)
            }

            // ── Статистика записей ───────────────────────────────────
            Rubric("Статистика")
            // Counts are shown with toString, money with formatMoney and rates with formatPercent.
            val stats = summary.stats
            MshCard {
                StatLine("Записей", stats.orders.toString())
                StatLine("Выполнено", stats.done.toString())
                StatLine("Отменено", stats.canceled.toString())
                StatLine("Клиентов", stats.clients.toString())
                StatLine("Средний чек", formatMoney(stats.averageCheck, meta.currency))
                StatLine("Доля отмен", formatPercent(stats.cancelRate))
                StatLine("Загрузка", formatPercent(stats.occupancyRate))
            }

            // ── Расходы по категориям ────────────────────────────────
            if (summary.categories.isNotEmpty()) {
                // Categories arrive already totalled in the summary; each becomes one
                // label-and-amount line, in the order received.
                Rubric("Расходы по категориям")
                MshCard {
                    summary.categories.forEach { c ->
                        StatLine(c.name, formatMoney(c.amount, meta.currency))
                    }
                }
            }
        }

        // ── Операции за период ───────────────────────────────
        Rubric("Операции")
        // An empty list shows the message only when not loading, while a non-empty list is drawn
        // even during a load.
        if (state.transactions.isEmpty()) {
            // Пока идёт загрузка, не говорим, что записей нет.
            if (!state.loading)
                Text(
                    "За этот период операций нет",
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary,
                )
        } else {
            // A row tap sets target to ExpenseTarget(tx), which opens the sheet for editing that
            // transaction.
            state.transactions.forEach { tx ->
                TransactionRow(tx, meta) { target = ExpenseTarget(tx) }
            }
        }
    }

    // The sheet is composed only while target is non-null. The callbacks capture t, so they act on
    // the transaction the sheet was opened for.
    target?.let { t ->
        // Успешная запись или удаление закрывает шторку; ошибка остаётся под полями.
        ExpenseSheet(
            target = t,
            state = state,
            meta = meta,
            onDismiss = { target = null },
            onSave = { amount, date, categoryId, note, onResult ->
                vm.saveExpense(t.transaction?.id, amount, date, categoryId, note) { error ->
                    onResult(error)
                    // onResult runs before target is cleared, so the sheet receives the outcome
                    // before it leaves composition.
                    if (error == null) target = null
                }
            },
            onDelete = { onResult ->
                t.transaction?.let { tx ->
                    vm.deleteTransaction(tx.id) { error ->
                        onResult(error)
                        // Deleting needs tx.id, so only a sheet opened from an existing row can
                        // remove anything.
                        if (error == null) target = null
                    }
                }
            },
            onAddCategory = vm::addCategory,
        )
    }
    // RecurringSheet calls the view model's functions directly and stays open after an add or
    // delete until onDismiss clears showRecurring.
    if (showRecurring) {
        RecurringSheet(
            state = state,
            meta = meta,
            onDismiss = { showRecurring = false },
            onAdd = vm::saveRecurring,
            onDelete = vm::deleteRecurring,
        )
    }
}

/** Столбики дохода и расхода по интервалам отчёта с подписями. */
@Composable
private fun BucketChart(summary: FinanceSummary) {
    // Масштаб — по самому большому значению; при одних нулях столбики плоские.
    val max = summary.buckets.maxOf { maxOf(it.income, it.expense) }.takeIf { it > 0 } ?: 1.0
    // Много интервалов (дни месяца) не помещаются в ширину — график прокручивается вбок.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Every bar is divided by the same max, so heights compare across buckets. For example,
        // with max 5000, an income of 2500 gives share 0.5, which is a 48 dp bar.
        summary.buckets.forEach { b -> BucketBar(b, max, summary.group) }
    }
}

/**
 * Draws one interval: a fixed-height, bottom-aligned row with income and expense bars side by
 * side, and the interval label below.
 */
@Composable
private fun BucketBar(bucket: FinanceBucket, max: Double, group: String) {
    // Two 12 dp bars and a 2 dp gap take 26 of the 34 dp; the label can be wider than the column
    // because softWrap is off.
    Column(Modifier.width(34.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            Modifier.height(CHART_HEIGHT),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Shares fall between 0 and 1, because max is the largest income or expense across all
            // buckets. When every value is zero, max is 1.0 and both shares are 0.
            Bar(bucket.income / max, statusOk)
            Bar(bucket.expense / max, rose)
        }
        // Ключ, который не разбирается как дата, показываем как есть.
        Text(
            bucket.date?.let { bucketLabel(it, group) } ?: bucket.key,
            fontSize = 10.sp,
            color = textSecondary,
            maxLines = 1, softWrap = false,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Turns a share into a height within CHART_HEIGHT: 0.5 gives 48 dp, 0.01 gives 0.96 dp, which is
 * raised to 2 dp, and 0 gives no bar at all.
 */
@Composable
private fun Bar(share: Double, color: Color) {
    // Ненулевое значение получает хотя бы тонкую полоску, чтобы его было видно.
    val h = if (share > 0) (CHART_HEIGHT * share.toFloat()).coerceAtLeast(2.dp) else 0.dp
    // Only the top corners are rounded, so the bars stand flat on a shared baseline.
    Box(
        Modifier
            .width(12.dp)
            .height(h)
            .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
            .background(color),
    )
}

/** Строка «подпись — значение» в карточке статистики. */
@Composable
private fun StatLine(label: String, value: String) {
    // weight(1f) on the label lets the value keep its full width; a long label gets an ellipsis
    // instead.
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Text(value, style = MaterialTheme.typography.titleSmall)
    }
}

/** Запись о деньгах: заметка или категория, дата и сумма со знаком. */
@Composable
private fun TransactionRow(tx: Transaction, meta: SiteMeta, onClick: () -> Unit) {
    // The whole card is clickable and opens the edit sheet for this transaction.
    MshCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.weight(1f)) {
                // The title falls back from note to category to a generic word. A blank note with
                // category "Rent" shows "Rent"; with no category, an income shows "Доход".
                Text(
                    tx.note.ifBlank { tx.category ?: if (tx.isIncome) "Доход" else "Расход" },
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    buildString {
                        // The parsed date is used when present; otherwise the raw occurredOn text
                        // is shown.
                        append(tx.date?.let { formatShortDay(it) } ?: tx.occurredOn)
                        // Категорию дописываем, только если заголовком стала заметка.
                        tx.category?.takeIf { tx.note.isNotBlank() }?.let { append(" · $it") }
                        // For example, note "Lunch", category "Food" and an automatic entry give
                        // the subtitle "<date> · Food · авто".
                        if (tx.isAutomatic) append(" · авто")
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // The sign comes from isIncome, not from the amount. Income is drawn in statusOk, and
            // expenses use the theme's onSurface color.
            Text(
                (if (tx.isIncome) "+" else "−") + formatMoney(tx.amount, meta.currency),
                style = MaterialTheme.typography.titleSmall,
                color = if (tx.isIncome) statusOk else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
