/*
 * Renders one client's card: a header with name, phone and a call button, four history stat tiles,
 * upcoming-order cards, an allergy warning, a notes block that can switch into an inline editor,
 * and the visit history list. ClientCardScreen only resolves the Android context for calling and
 * delegates to ClientCardContent, which owns the editing flag and builds the layout. NotesEditor
 * keeps its own draft field state; on save it hands trimmed values up through ClientCardContent,
 * which adds the client id and calls the caller's onSave. The caller reports back through the
 * onResult callback: null closes the editor, and any other string is shown as an error under the
 * fields.
 */
package ru.r28.msh.ui.clients

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import ru.r28.msh.data.ClientCard
import ru.r28.msh.data.ClientVisit
import ru.r28.msh.data.Order
import ru.r28.msh.data.SiteMeta
import ru.r28.msh.domain.plural
import ru.r28.msh.ui.Contact
import ru.r28.msh.ui.formatItems
import ru.r28.msh.ui.formatMoney
import ru.r28.msh.ui.formatShortDay
import ru.r28.msh.ui.components.AccentCard
import ru.r28.msh.ui.components.ButtonTone
import ru.r28.msh.ui.components.ErrorLine
import ru.r28.msh.ui.components.IconSquare
import ru.r28.msh.ui.components.Kicker
import ru.r28.msh.ui.components.LabeledField
import ru.r28.msh.ui.components.MshButton
import ru.r28.msh.ui.components.MshCard
import ru.r28.msh.ui.components.MshTextField
import ru.r28.msh.ui.components.Ph
import ru.r28.msh.ui.components.RowDivider
import ru.r28.msh.ui.components.Rubric
import ru.r28.msh.ui.components.StatTile
import ru.r28.msh.ui.components.Tag
import ru.r28.msh.ui.components.WarnCard
import ru.r28.msh.ui.theme.accent100 as Accent100
import ru.r28.msh.ui.theme.accent200 as Accent200
import ru.r28.msh.ui.theme.accent300 as Accent300
import ru.r28.msh.ui.theme.accent as Accent500
import ru.r28.msh.ui.theme.bg as Bg
import ru.r28.msh.ui.theme.neutral800 as Neutral800
import ru.r28.msh.ui.theme.statusBad as StatusBad
import ru.r28.msh.ui.theme.statusWarn as StatusWarn
import ru.r28.msh.ui.theme.textSecondary as TextSecondary

/**
 * Used only in UpcomingCard to append the start time, so a 14:30 start yields " 14:30" after the
 * date text.
 */
private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Visits outside the current year use two-digit day, month and year separated by dots, as opposed
 * to formatShortDay for this year's visits.
 */
private val oldYearFormat = DateTimeFormatter.ofPattern("dd.MM.yy")

/**
 * Entry point that binds onCall to Contact.call with the current context and the client's phone;
 * everything else is passed straight through to ClientCardContent.
 */
@Composable
fun ClientCardScreen(
    card: ClientCard,
    meta: SiteMeta,
    loading: Boolean,
    busy: Boolean,
    onBack: () -> Unit,
    onSave: (id: Int, name: String?, notes: String, allergies: String, tags: List<String>, onResult: (String?) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    ClientCardContent(
        card = card,
        meta = meta,
        loading = loading,
        busy = busy,
        onBack = onBack,
        onCall = { Contact.call(context, card.client.phone) },
        onSave = onSave,
    )
}

/**
 * Context-free variant of the screen: onCall is injected, startEditing sets the initial mode, and
 * today drives both the year check in VisitRow and the nextVisitText call in UpcomingCard.
 */
@Composable
fun ClientCardContent(
    card: ClientCard,
    meta: SiteMeta,
    loading: Boolean,
    busy: Boolean,
    onBack: () -> Unit,
    onCall: () -> Unit,
    onSave: (id: Int, name: String?, notes: String, allergies: String, tags: List<String>, onResult: (String?) -> Unit) -> Unit,
    startEditing: Boolean = false,
    today: LocalDate = LocalDate.now(),
) {
    val c = card.client
    // Keyed on the client id, so switching to another client resets the mode to startEditing
    // instead of leaving the editor open on the new client's data.
    var editing by remember(c.id) { mutableStateOf(startEditing) }

    Column(
        Modifier
            .fillMaxSize()
            .background(Bg)
            .statusBarsPadding(),
    ) {
        // Both the back button and the title column are shifted 8dp left, so the title stays
        // aligned next to the arrow.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconSquare(Ph.arrowLeft, "Назад", onBack, iconSize = 22.dp, modifier = Modifier.offset(x = (-8).dp))
            Column(Modifier.weight(1f).padding(top = 3.dp).offset(x = (-8).dp)) {
                // Falls back to the phone when the name is blank, so a nameless client is titled
                // by the number.
                Text(
                    c.name.ifBlank { c.phone },
                    fontSize = 25.sp,
                    style = MaterialTheme.typography.headlineMedium,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // The phone subtitle appears only when both fields are filled; otherwise the title
                // already shows the phone, or there is nothing to show.
                if (c.phone.isNotBlank() && c.name.isNotBlank())
                    Text(
                        c.phone,
                        style = MaterialTheme.typography.bodySmall,
                        color = TextSecondary,
                        modifier = Modifier.padding(top = 2.dp),
                    )
            }
            // Without a phone there is nothing to dial, so the call button is omitted.
            if (c.phone.isNotBlank()) {
                IconSquare(Ph.phone, "Позвонить", onCall,
                    background = Accent100, tint = Accent500)
            }
        }

        // The bar sits above the scrolling area and shows while loading, regardless of whether
        // cached card data is already displayed.
        if (loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // ── Четыре плитки истории ────────────────────────────────
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // All four tiles share this reduced value style and weight 1f, so they split the
                // row width equally.
                val tiny = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp)
                StatTile(
                    value = c.visits.toString(),
                    label = plural(c.visits, "визит", "визита", "визитов"),
                    modifier = Modifier.weight(1f),
                    valueStyle = tiny,
                )
                // The currency symbol is passed as empty and the result trimmed, so the value
                // carries no symbol or stray whitespace. The currency appears in the label
                // instead.
                StatTile(
                    // Сумма без символа — валюта уже в подписи «всего …».
                    value = formatMoney(c.total, "").trim(),
                    label = "всего ${meta.currency}",
                    modifier = Modifier.weight(1f),
                    valueStyle = tiny,
                )
                StatTile(
                    value = formatMoney(c.averageCheck, "").trim(),
                    label = "ср. чек",
                    modifier = Modifier.weight(1f),
                    valueStyle = tiny,
                )
                StatTile(
                    value = c.canceled.toString(),
                    label = plural(c.canceled, "отмена", "отмены", "отмен"),
                    modifier = Modifier.weight(1f),
                    valueStyle = tiny,
                )
            }

            // ── Ближайшие записи ─────────────────────────────────────
            for (o in card.upcoming) UpcomingCard(o, meta, today)

            // ── Противопоказания (предупреждение, не текст) ──────────
            if (c.allergies.isNotBlank() && !editing) {
                // Hidden while editing, because the editor shows the same allergies text in an
                // editable field.
                WarnCard(
                    title = "Противопоказания",
                    icon = Ph.warningFill,
                    content = {
                        Text(c.allergies, style = MaterialTheme.typography.bodyMedium,
                            color = StatusWarn, modifier = Modifier.padding(top = 7.dp))
                    },
                )
            }

            // ── Заметки ──────────────────────────────────────────────
            MshCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The heading reads "Имя и заметки" in edit mode, because the editor also
                    // exposes the name.
                    Kicker(
                        if (editing) "Имя и заметки" else "Заметки",
                        modifier = Modifier.weight(1f),
                    )
                    if (!editing) {
                        MshButton(
                            "Править", onClick = { editing = true },
                            tone = ButtonTone.Ghost, leadingIcon = Ph.pencilSimple,
                            height = 36.dp, contentPadding = 10.dp, fontSize = 13.sp,
                        )
                    }
                }
                if (editing) {
                    // The editor's onSave lacks the id. This wrapper adds c.id, closes editing
                    // only on a null error, and always forwards the result so the editor can show
                    // or clear its error line.
                    NotesEditor(
                        card = card,
                        busy = busy,
                        onCancel = { editing = false },
                        onSave = { name, notes, allergies, tags, onResult ->
                            onSave(c.id, name, notes, allergies, tags) { error ->
                                if (error == null) editing = false
                                // Called even on success, so the editor's error state is set to
                                // null as well.
                                onResult(error)
                            }
                        },
                    )
                } else {
                    // У пустых заметок — серый приглушённый абзац.
                    val empty = c.notes.isBlank()
                    // Empty notes show a hint in the secondary colour instead of an empty space.
                    Text(
                        if (empty)
                            "Заметок нет. Сюда удобно записать, что клиенту нравится и на что обратить внимание."
                        else c.notes,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (empty) TextSecondary else MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    // Tags wrap across lines in a FlowRow with 7dp gaps in both directions. The
                    // row is skipped entirely when there are no tags.
                    if (c.tags.isNotEmpty()) {
                        FlowRow(
                            Modifier.padding(top = 11.dp),
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                        ) {
                            c.tags.forEach { t ->
                                Tag(t, bg = Neutral800, color = TextSecondary)
                            }
                        }
                    }
                }
            }

            // ── История визитов ──────────────────────────────────────
            Rubric("История")
            // With no visits, the placeholder is withheld while loading, so "no visits" does not
            // flash before data arrives.
            if (card.visits.isEmpty()) {
                if (!loading)
                    Text(
                        "Пока нет ни одного визита",
                        style = MaterialTheme.typography.bodyMedium,
                        color = TextSecondary,
                    )
            } else {
                Column {
                    // Dividers go only between rows: none before the first (i == 0) and none after
                    // the last.
                    card.visits.forEachIndexed { i, v ->
                        if (i > 0) RowDivider()
                        VisitRow(v, meta, today)
                    }
                }
            }
        }
    }
}

/** Ближайшая запись клиента: дата, время, сумма и состав. */
@Composable
private fun UpcomingCard(order: Order, meta: SiteMeta, today: LocalDate) {
    AccentCard(padding = PaddingValues(horizontal = 14.dp, vertical = 13.dp)) {
        Kicker("Ближайшая запись", color = Accent300)
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // nextVisitText turns the order date into display text relative to today. An order
            // with no date shows "без даты".
            val date = order.date?.let { nextVisitText(it, today) } ?: "без даты"
            // A missing start time contributes an empty string, so the line shows just the date
            // with no trailing space.
            val time = order.startTime?.format(timeFormat)?.let { " $it" } ?: ""
            Text(
                "$date$time",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            // Unlike the stat tiles, the order total is formatted with the site currency symbol.
            Text(
                formatMoney(order.total, meta.currency),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // The item line is drawn only when formatItems yields non-blank text.
        val items = formatItems(order.items)
        if (items.isNotBlank()) {
            Text(
                items,
                style = MaterialTheme.typography.bodySmall,
                color = Accent200,
                modifier = Modifier.padding(top = 3.dp),
            )
        }
    }
}

/** Редактор имени, противопоказаний, заметок и меток клиента. */
@Composable
private fun NotesEditor(
    card: ClientCard,
    busy: Boolean,
    onCancel: () -> Unit,
    onSave: (name: String?, notes: String, allergies: String, tags: List<String>, onResult: (String?) -> Unit) -> Unit,
) {
    // Each draft field starts from the client's saved value and is keyed on c.id, so edits are
    // discarded when the client changes.
    val c = card.client
    // remember(c.id): карточка переехала на соседнего клиента — в полях не его текст.
    var name by remember(c.id) { mutableStateOf(c.name) }
    var notes by remember(c.id) { mutableStateOf(c.notes) }
    var allergies by remember(c.id) { mutableStateOf(c.allergies) }
    // Tags are edited as one comma-separated string, joined with ", ", and split back on save.
    var tagsText by remember(c.id) { mutableStateOf(c.tags.joinToString(", ")) }
    // Ошибка сохранения приходит через onResult.
    var error by remember { mutableStateOf<String?>(null) }
    // Free-text fields capitalise sentences; the name field below uses word capitalisation
    // instead.
    val sentences = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
    val body = MaterialTheme.typography.bodyMedium

    Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // All fields are disabled while busy, so the draft cannot change mid-save. An empty name
        // marks the field as an error.
        LabeledField("Имя") {
            MshTextField(
                name, { name = it },
                enabled = !busy,
                // Пустое имя подсвечиваем ошибкой прямо на поле.
                isError = name.isBlank(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            )
        }
        LabeledField("Противопоказания, аллергия") {
            MshTextField(
                allergies, { allergies = it },
                singleLine = false,
                enabled = !busy, minLines = 2, textStyle = body,
                keyboardOptions = sentences,
            )
        }
        LabeledField("Заметки") {
            MshTextField(
                notes, { notes = it },
                singleLine = false,
                enabled = !busy, minLines = 3, textStyle = body,
                keyboardOptions = sentences,
            )
        }
        LabeledField("Метки через запятую") {
            MshTextField(
                tagsText, { tagsText = it },
                enabled = !busy, textStyle = body,
                placeholder = "постоянная, чувствительная кожа",
            )
        }

        // Shows the last error from onResult. It is cleared at the start of each save attempt.
        error?.let { ErrorLine(it) }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel only flips the parent's editing flag. The drafts are not reset, so with the
            // same client id, reopening the editor shows the unsaved text.
            MshButton(
                "Отмена", onClick = onCancel, enabled = !busy,
                tone = ButtonTone.Secondary, modifier = Modifier.weight(1f), height = 52.dp,
                contentPadding = 15.dp,
            )
            // Кнопка неактивна, пока имя пустое.
            MshButton(
                "Сохранить", onClick = {
                    error = null
                    onSave(
                        name.trim().ifBlank { null },
                        notes.trim(),
                        allergies.trim(),
                        tagsText.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                    ) { error = it }
                },
                enabled = name.isNotBlank(), loading = busy,
                modifier = Modifier.weight(1.4f), height = 52.dp, contentPadding = 15.dp,
            )
        }
    }
}

/**
 * One history row: date in a fixed 58dp column, items text taking the remaining width, then the
 * amount, or a red "отмена" label for a cancelled visit.
 */
@Composable
private fun VisitRow(v: ClientVisit, meta: SiteMeta, today: LocalDate) {
    // A visit counts as cancelled only when status equals the exact string "canceled". Any other
    // value renders as a normal priced visit.
    val cancelled = v.status == "canceled"
    // В текущем году дата без года, в прошлых — с годом.
    val date = v.date?.let { d ->
        if (d.year == today.year) formatShortDay(d).padStart(6, '0')
        else d.format(oldYearFormat)
    } ?: v.visitedOn
    Row(
        Modifier.fillMaxWidth().padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A visit without a parsed date falls back to the raw visitedOn text. This year's dates
        // are left-padded with '0' to six characters, so a five-character formatShortDay result
        // gains one leading zero.
        Text(
            date, modifier = Modifier.width(58.dp),
            style = MaterialTheme.typography.bodySmall,
            color = TextSecondary,
        )
        // Длинный состав визита обрезается многоточием после двух строк.
        Text(
            v.items.ifBlank { "—" },
            style = MaterialTheme.typography.bodyMedium,
            color = if (cancelled) TextSecondary else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        // A cancelled visit shows no amount, and its items text above is greyed to match.
        if (cancelled)
            Text("отмена", style = MaterialTheme.typography.bodySmall, color = StatusBad)
        else
            Text(formatMoney(v.amount, meta.currency), style = MaterialTheme.typography.titleSmall)
    }
}
