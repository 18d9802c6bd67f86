/*
 * A full-width, 1dp-high line that fades from dividerColor on the left to transparent on the
 * right.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.dividerColor

/** Линия, которая к правому краю растворяется. */
@Composable
fun FadeDivider(modifier: Modifier = Modifier) {
    // The horizontal gradient spans the box's full width, so the fade always stretches across
    // whatever width the line is given.
    Box(
        modifier.fillMaxWidth().height(1.dp)
            .background(Brush.horizontalGradient(listOf(dividerColor, Color.Transparent)))
    )
}
