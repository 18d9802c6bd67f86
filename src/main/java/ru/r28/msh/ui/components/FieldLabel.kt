/*
 * Draws a field caption in the secondary text color with the labelMedium style; LabeledField
 * stacks it above the field itself.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.textSecondary

/** Подпись над полем ввода. */
@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    // The 7 dp bottom padding comes after the caller's modifier, so it always keeps the caption
    // apart from the field below.
    Text(
        text, color = textSecondary, style = MaterialTheme.typography.labelMedium,
        modifier = modifier.padding(bottom = 7.dp),
    )
}
