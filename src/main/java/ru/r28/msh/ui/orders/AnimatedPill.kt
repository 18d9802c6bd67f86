/*
 * Colors and draws the order filter pills. filterActive gives each filter the fill of its selected
 * pill. AnimatedPill animates between that fill and the dark surface whenever selection changes.
 * The title and the count badge both read the same animated colors, so the badge stays readable on
 * either state.
 */
package ru.r28.msh.ui.orders

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.r28.msh.ui.theme.accent
import ru.r28.msh.ui.theme.neutral500
import ru.r28.msh.ui.theme.statusBad
import ru.r28.msh.ui.theme.surfaceDark
import ru.r28.msh.ui.theme.textPrimary
import ru.r28.msh.ui.theme.textSecondary

/** Заливка выбранной плашки фильтра — цвет статусов, которые она показывает. */
fun filterActive(filter: OrderFilter): Color = when (filter) {
    OrderFilter.ACTIVE -> textPrimary
    OrderFilter.NEW -> accent
    OrderFilter.DONE -> neutral500
    OrderFilter.CANCELLED -> statusBad
}

/** Плашка фильтра с плавной сменой цвета; [count] больше нуля показывается бейджем. */
@Composable
fun AnimatedPill(
    text: String,
    selected: Boolean,
    count: Int,
    activeBg: Color,
    activeFg: Color,
    onClick: () -> Unit,
) {
    // Each color animates from its current value toward the new target whenever selected or the
    // passed colors change. Unselected pills use the dark surface with secondary text.
    val container by animateColorAsState(if (selected) activeBg else surfaceDark, label = "pill-bg")
    val content by animateColorAsState(if (selected) activeFg else textSecondary, label = "pill-fg")
    // RoundedCornerShape(50) is a percentage, so the 40 dp pill gets fully round ends.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        color = container,
        contentColor = content,
        modifier = Modifier.height(40.dp),
    ) {
        Row(
            Modifier.padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 14 sp size overrides whatever size bodyMedium sets.
            Text(text, style = MaterialTheme.typography.bodyMedium, fontSize = 14.sp)
            // A count of zero or below draws no badge. When unselected, the badge shows
            // page-background text on an accent fill.
            if (count > 0) {
                // На выбранной плашке бейдж меняет цвета местами с ней, чтобы не слиться.
                Text(
                    count.toString(),
                    color = if (selected) container else Color(PillColors.bgPage),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) content else accent)
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                )
            }
        }
    }
}
