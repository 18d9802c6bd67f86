/*
 * Draws muted, centered text across the full width. The fixed padding is 32dp at the sides and
 * 40dp above and below.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.textSecondary

/** Пустой список: приглушённая фраза по центру. */
@Composable
fun EmptyState(message: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied before fillMaxWidth and the padding, so outer sizing set by
    // the caller wraps the padded text.
    Text(
        message,
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
        modifier = modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
    )
}
