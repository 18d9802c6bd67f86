/*
 * Wraps Material's extended floating action button in accent colors, with 18 dp corners and a
 * fixed plus icon before the caller's text.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.accent300
import ru.r28.msh.ui.theme.neutral900

/** Плавающая кнопка «+ текст». */
@Composable
fun MshFab(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    ExtendedFloatingActionButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        containerColor = accent300,
        contentColor = neutral900,
    ) {
        // The plus icon has a null description and takes its tint from contentColor, neutral900,
        // the same as the text; the Text alone names the action.
        Icon(Ph.plus, null, Modifier.size(18.dp))
        Text(text, Modifier.padding(start = 8.dp))
    }
}
