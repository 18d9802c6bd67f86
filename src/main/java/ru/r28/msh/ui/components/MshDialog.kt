/*
 * Shows content in a platform Dialog, styled as a rounded dark column with 16 dp between its
 * children. Dismissal is left entirely to the Dialog's onDismissRequest. The dialog keeps no
 * visibility state; it exists for as long as the caller composes it.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.r28.msh.ui.theme.surfaceDark

/**
 * Диалог поверх всего, в том числе поверх листа, из которого он открыт.
 * Нажатие мимо и «Назад» вызывают [onDismiss].
 */
@Composable
fun MshDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth = false removes the platform's width limit, so the width is
    // fillMaxWidth minus the 24 dp side margins. The outer padding comes before clip, so the
    // margins stay transparent; the 20 dp inner padding comes after background.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(surfaceDark)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
    }
}
