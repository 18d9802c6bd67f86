/*
 * Draws text in statusBad with the bodySmall style, and the caller's modifier controls its
 * placement.
 */
package ru.r28.msh.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.r28.msh.ui.theme.statusBad

/** Строка ошибки красным. */
@Composable
fun ErrorLine(text: String, modifier: Modifier = Modifier) {
    Text(text, color = statusBad, style = MaterialTheme.typography.bodySmall, modifier = modifier)
}
