/*
 * Draws a full-width warning card on statusWarnBg. It has the same 18 dp corners and padding as
 * MshCard's default but no border and no click handling.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.statusWarn
import ru.r28.msh.ui.theme.statusWarnBg

/** Предупреждение: заголовок с иконкой жёлтым и содержимое под ним. */
@Composable
fun WarnCard(
    title: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(statusWarnBg)
            .padding(horizontal = 14.dp, vertical = 13.dp),
    ) {
        // The title goes through Kicker, so the icon and the text share statusWarn; caller content
        // follows directly, with no spacing added.
        Kicker(title, color = statusWarn, icon = icon)
        content()
    }
}
