/*
 * Draws a square of the given size filled with accent300, with corners scaled to that size.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import ru.r28.msh.ui.theme.accent300

/** Знак приложения — заглушка: скруглённый квадрат акцентного цвета. */
@Composable
fun BrandMark(size: Dp, modifier: Modifier = Modifier) {
    // The corner radius is 28% of size, so size 40.dp gives 11.2.dp corners. The shape keeps the
    // same look at any size.
    Box(modifier.size(size).clip(RoundedCornerShape(size * 0.28f)).background(accent300))
}
