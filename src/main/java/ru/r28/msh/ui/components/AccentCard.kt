/*
 * A full-width Column card with 20dp rounded corners, an accent900 fill and an accent700 outline,
 * which can be tapped when onClick is given.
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
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.accent700
import ru.r28.msh.ui.theme.accent900

/** Карточка-акцент (следующая/ближайшая запись) на зелёном фоне. */
@Composable
fun AccentCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    padding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    // The shape is clipped before the background so the fill follows the corners, and the border
    // uses the same shape. clickable is added only for a non-null onClick, so cards without one
    // get no ripple or click role. padding comes last, so the whole card including its padding
    // reacts to taps.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(accent900)
            .border(1.dp, accent700, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        content = content,
    )
}
