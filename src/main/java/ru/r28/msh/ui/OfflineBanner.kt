/*
 * Shows the message given by the caller as a full-width rounded strip in warning colors; the
 * caller writes the whole text.
 */
package ru.r28.msh.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.statusWarn
import ru.r28.msh.ui.theme.statusWarnBg

/** Полоса над вкладками: ошибка обновления и время показанных данных. */
@Composable
fun OfflineBanner(message: String) {
    // The modifier order matters: the outer padding acts as a margin, clip and background paint
    // the strip, and the inner padding keeps the text off the strip's edges. Swapping the first
    // padding with the background would color the margin too.
    Text(
        message,
        color = statusWarn,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 10.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(statusWarnBg)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    )
}
