/*
 * Draws a 1 dp horizontal line in dividerColor, so every list separator that uses it has the same
 * thickness and color.
 */
package ru.r28.msh.ui.components

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.dividerColor

/** Тонкая линия между строками. */
@Composable
fun RowDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier, thickness = 1.dp, color = dividerColor)
}
