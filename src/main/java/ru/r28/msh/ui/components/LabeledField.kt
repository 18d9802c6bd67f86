/*
 * Stacks a FieldLabel above the caller's content in a plain Column that adds no spacing of its
 * own.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Поле с подписью сверху. */
@Composable
fun LabeledField(label: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(modifier) {
        FieldLabel(label)
        content()
    }
}
