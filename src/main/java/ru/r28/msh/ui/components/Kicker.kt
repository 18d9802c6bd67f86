/*
 * Renders a small caption row above card content: an optional 15 dp icon, then the text, both in
 * one color that defaults to textSecondary. WarnCard uses it for its yellow title.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.textSecondary

/** Мелкая подпись над содержимым карточки, при желании с иконкой. */
@Composable
fun Kicker(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = textSecondary,
    icon: ImageVector? = null,
) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so screen readers read only the text beside it.
        if (icon != null) Icon(icon, null, tint = color, modifier = Modifier.size(15.dp))
        // labelMedium matches FieldLabel, so card captions and field captions share one text size.
        Text(text, color = color, style = MaterialTheme.typography.labelMedium)
    }
}
