/*
 * Draws a dialog heading in titleLarge, with a muted subtitle under it when one is given.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.textSecondary

/** Заголовок диалога и необязательная строка под ним. */
@Composable
fun DialogTitle(title: String, subtitle: String? = null) {
    Column {
        Text(title, style = MaterialTheme.typography.titleLarge)
        // Only null hides the subtitle. An empty string still adds an empty Text with its 4dp top
        // gap.
        if (subtitle != null) {
            Text(
                subtitle, color = textSecondary, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
