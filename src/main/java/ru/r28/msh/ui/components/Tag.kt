/*
 * Draws a pill-shaped label: RoundedCornerShape(50) uses 50 percent of the size, so the short
 * sides become full semicircles.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Плашка-метка: текст цвета [color] на фоне [bg]. */
@Composable
fun Tag(label: String, bg: Color, color: Color, modifier: Modifier = Modifier) {
    // Padding comes after background, so the 10×4 dp inset lies inside the colored pill; maxLines
    // = 1 keeps the tag to a single row.
    Text(
        label,
        color = color,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
