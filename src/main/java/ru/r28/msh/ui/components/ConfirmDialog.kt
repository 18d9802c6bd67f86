/*
 * Builds a warning dialog from MshDialog, DialogTitle, body text and DialogButtons. The confirm
 * button has the Danger tone, and the dismiss button is labeled "Назад".
 */
package ru.r28.msh.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.r28.msh.ui.theme.textSecondary

/** Подтверждение необратимого действия: заголовок, пояснение и красная кнопка. */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    MshDialog(onDismiss = onDismiss) {
        DialogTitle(title)
        Text(text, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        // onConfirm is passed on as is and does not also call onDismiss.
        DialogButtons(
            confirmLabel = confirmLabel,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
            dismissLabel = "Назад",
            confirmTone = ButtonTone.Danger,
        )
    }
}
