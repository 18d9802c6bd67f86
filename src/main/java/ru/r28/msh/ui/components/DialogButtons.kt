/*
 * A full-width row of two 48dp buttons of equal width, with dismiss on the left in the Secondary
 * tone and confirm on the right in confirmTone.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Две кнопки внизу диалога: отказ слева, подтверждение справа. */
@Composable
fun DialogButtons(
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissLabel: String = "Отмена",
    confirmEnabled: Boolean = true,
    confirmTone: ButtonTone = ButtonTone.Primary,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        MshButton(dismissLabel, onDismiss, Modifier.weight(1f), tone = ButtonTone.Secondary, height = 48.dp)
        // confirmEnabled only affects the confirm button; the dismiss button is always enabled.
        MshButton(
            confirmLabel, onConfirm, Modifier.weight(1f), tone = confirmTone,
            enabled = confirmEnabled, height = 48.dp,
        )
    }
}
