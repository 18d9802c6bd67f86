/*
 * Draws the app's full-width rounded card: a Column that is clipped, filled, optionally outlined
 * and optionally clickable before it pads the caller's content. Null colors fall back to
 * surfaceDark and to no border. The default padding is 14 dp across and 13 dp down.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.surfaceDark

/** Карточка на всю ширину; с [onClick] — нажимается целиком. null-цвета — обычные. */
@Composable
fun MshCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    containerColor: Color? = null,
    borderColor: Color? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 13.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip and border share one shape, so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(18.dp)
    // Border and click are added through then only when their argument is non-null. clickable sits
    // after clip, so the ripple stays rounded, and before padding, so taps on the padding count
    // too.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(containerColor ?: surfaceDark)
            .then(if (borderColor != null) Modifier.border(1.dp, borderColor, shape) else Modifier)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        content = content,
    )
}
