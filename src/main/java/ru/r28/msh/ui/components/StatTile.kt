/*
 * Renders a rounded dark tile with a value line above a smaller secondary label. The width comes
 * from the caller's modifier: the finance summary row gives three tiles equal weight and passes a
 * smaller value style.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.surfaceDark
import ru.r28.msh.ui.theme.textSecondary

/** Плитка с числом и подписью под ним. */
@Composable
fun StatTile(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    valueStyle: TextStyle = MaterialTheme.typography.titleLarge,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(surfaceDark)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        // Both texts are limited to one line with an ellipsis, so a long amount or label is cut
        // short instead of making the tile taller than its neighbours.
        Text(value, style = valueStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            label, color = textSecondary, style = MaterialTheme.typography.bodySmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp),
        )
    }
}
