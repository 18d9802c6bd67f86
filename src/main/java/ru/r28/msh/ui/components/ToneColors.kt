/*
 * Turns button and chip tones into a container, content and border colour triple, then draws
 * MshButton and MshChip from those colours. In ToneColors a null border means no border modifier
 * is added at all. The button picks its colours from ButtonTone, blocks clicks while disabled or
 * loading, and switches to a stacked icon-and-word layout when there is no text but a contentDesc
 * is given. The chip takes its colours from its selected and bordered flags and exposes selection
 * through selectable semantics.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.r28.msh.ui.theme.accent100
import ru.r28.msh.ui.theme.accent300
import ru.r28.msh.ui.theme.accent800
import ru.r28.msh.ui.theme.dividerColor
import ru.r28.msh.ui.theme.neutral700
import ru.r28.msh.ui.theme.neutral800
import ru.r28.msh.ui.theme.neutral900
import ru.r28.msh.ui.theme.statusBad
import ru.r28.msh.ui.theme.statusBadBg
import ru.r28.msh.ui.theme.statusWarn
import ru.r28.msh.ui.theme.textPrimary
import ru.r28.msh.ui.theme.textSecondary

/**
 * container fills the clipped background, content tints the text, icon and progress indicator, and
 * border, when not null, draws a 1dp outline in the same shape.
 */
private data class ToneColors(
    val container: Color,
    val content: Color,
    val border: Color?,
)

/**
 * This when is an exhaustive expression over the enum, so adding a ButtonTone value does not
 * compile until a branch is added here; Secondary and Ghost both have a transparent fill, but only
 * Secondary gets a border.
 */
private fun ButtonTone.colors(): ToneColors = when (this) {
    ButtonTone.Primary -> ToneColors(accent300, neutral900, null)
    ButtonTone.Secondary -> ToneColors(Color.Transparent, textPrimary, dividerColor)
    ButtonTone.Soft -> ToneColors(accent800, accent100, null)
    ButtonTone.Tonal -> ToneColors(neutral800, textPrimary, null)
    ButtonTone.Danger -> ToneColors(statusBadBg, statusBad, null)
    ButtonTone.Warn -> ToneColors(statusWarn, neutral900, null)
    ButtonTone.Ghost -> ToneColors(Color.Transparent, accent300, null)
}

/**
 * Кнопка с текстом и/или иконкой. Без текста — иконка, её смысл даёт [contentDesc], а под ней
 * стоит первое слово описания.
 * Во время [loading] вместо содержимого крутится индикатор и нажатия не проходят;
 * выключенная кнопка бледнее и не нажимается.
 */
@Composable
fun MshButton(
    text: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tone: ButtonTone = ButtonTone.Primary,
    leadingIcon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    height: Dp = 52.dp,
    contentPadding: Dp = 18.dp,
    fontSize: TextUnit = 15.sp,
    contentDesc: String? = null,
) {
    // word is set only when text is null and contentDesc is not; with both null the Row branch
    // runs and can show just the icon.
    val c = tone.colors()
    val shape = RoundedCornerShape(16.dp)
    val word = if (text == null) contentDesc else null
    // Modifier order matters: clip comes before background, border and clickable, so the fill, the
    // outline and the press ripple all follow the rounded shape, and padding comes last, so it
    // falls inside the clickable area; in word mode the horizontal padding is 0.
    Box(
        modifier
            .height(height)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(shape)
            .background(c.container)
            .then(if (c.border != null) Modifier.border(1.dp, c.border, shape) else Modifier)
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick)
            .then(if (contentDesc != null) Modifier.semantics { contentDescription = contentDesc } else Modifier)
            .padding(horizontal = if (word != null) 0.dp else contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        // Текст остаётся (прозрачным) и при загрузке, чтобы ширина кнопки не прыгала.
        if (word != null) {
            // In word mode the icon sits above the word in a column instead of beside it.
            Column(Modifier.alpha(if (loading) 0f else 1f), horizontalAlignment = Alignment.CenterHorizontally) {
                if (leadingIcon != null) Icon(leadingIcon, null, tint = c.content, modifier = Modifier.size(18.dp))
                IconWord(word, c.content)
            }
        } else Row(
            Modifier.alpha(if (loading) 0f else 1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In the row layout the icon and the text are each optional, spaced 8dp apart and
            // vertically centred.
            if (leadingIcon != null) Icon(leadingIcon, null, tint = c.content, modifier = Modifier.size(18.dp))
            if (text != null) {
                Text(
                    text, color = c.content, fontSize = fontSize, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // The indicator is drawn centred over the content, which stays in place at zero alpha, so
        // the button keeps its size while loading.
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = c.content, strokeWidth = 2.dp)
    }
}

/**
 * selected is checked first, so a selected chip ignores bordered and never has a border.
 */
private fun chipColors(selected: Boolean, bordered: Boolean): ToneColors = when {
    selected -> ToneColors(accent300, neutral900, null)
    bordered -> ToneColors(Color.Transparent, textSecondary, neutral700)
    else -> ToneColors(neutral800, textPrimary, null)
}

/** Чип выбора; [large] — крупный, для услуг и слотов времени. */
@Composable
fun MshChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    enabled: Boolean = true,
    bordered: Boolean = false,
    large: Boolean = false,
    singleLine: Boolean = false,
    height: Dp = if (large) 46.dp else 36.dp,
    horizontalPadding: Dp = if (large) 16.dp else 14.dp,
    fontSize: TextUnit = if (large) 15.sp else 14.sp,
) {
    val c = chipColors(selected, bordered)
    // Large chips get 15dp corners; the 50dp radius on normal chips is more than half their 36dp
    // height, and RoundedCornerShape caps it, which gives a pill shape.
    val shape = RoundedCornerShape(if (large) 15.dp else 50.dp)
    // heightIn sets only a minimum, so a label on several lines can make the chip taller, and
    // selectable with Role.Checkbox exposes the selected state to accessibility services.
    Row(
        modifier
            .heightIn(min = height)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(shape)
            .background(c.container)
            .then(if (c.border != null) Modifier.border(1.dp, c.border, shape) else Modifier)
            .selectable(selected, enabled = enabled, role = Role.Checkbox, onClick = onClick)
            .padding(horizontal = horizontalPadding, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) Icon(leadingIcon, null, tint = c.content, modifier = Modifier.size(16.dp))
        // Without singleLine the line count is unlimited, so the ellipsis only takes effect for
        // single-line chips.
        Text(
            label, color = c.content, fontSize = fontSize, style = MaterialTheme.typography.bodyMedium,
            maxLines = if (singleLine) 1 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis,
        )
    }
}
