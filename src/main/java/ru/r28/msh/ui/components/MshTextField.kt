/*
 * Builds the app's text input on BasicTextField with its own decoration: a rounded row holding an
 * optional leading icon, the text area with its placeholder, an optional suffix and an optional
 * trailing icon. A remembered interaction source feeds focus back into the border color, so every
 * focus change recomposes the decoration. The text is controlled entirely by the caller through
 * value and onValueChange.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.accent300
import ru.r28.msh.ui.theme.dividerColor
import ru.r28.msh.ui.theme.neutral900
import ru.r28.msh.ui.theme.statusBad
import ru.r28.msh.ui.theme.textPrimary
import ru.r28.msh.ui.theme.textTertiary

/**
 * Поле ввода на всю ширину: рамка подсвечивается при фокусе, красная при [isError].
 * [placeholder] виден, пока поле пустое.
 */
@Composable
fun MshTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    enabled: Boolean = true,
    isError: Boolean = false,
    singleLine: Boolean = true,
    minLines: Int = 1,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    containerColor: Color = neutral900,
    focusedBorder: Color = accent300,
    height: Dp = 52.dp,
    radius: Dp = 15.dp,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    suffix: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // The same source is passed to BasicTextField, which emits focus events into it;
    // collectIsFocusedAsState turns those events into state.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(radius)
    // When the caller's style has no color, textPrimary is filled in; a color the caller set is
    // kept. The placeholder is derived from this style, so it keeps the same font and size.
    val style = if (textStyle.color.isSpecified) textStyle else textStyle.copy(color = textPrimary)
    // fillMaxWidth is appended to the caller's modifier, so the field always takes the full width
    // available.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = style,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        minLines = minLines,
        visualTransformation = visualTransformation,
        interactionSource = interaction,
        cursorBrush = SolidColor(accent300),
        decorationBox = { inner ->
            Row(
                Modifier
                    .heightIn(min = height)
                    .background(containerColor, shape)
                    .border(1.dp, when {
                        // Error wins over focus: a focused field with isError still shows the
                        // statusBad border, and an unfocused, valid field shows dividerColor.
                        isError -> statusBad
                        focused -> focusedBorder
                        else -> dividerColor
                    }, shape)
                    .padding(start = if (leadingIcon != null) 12.dp else 14.dp, end = if (trailingIcon != null) 0.dp else 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row's start padding is 12 dp with a leading icon and 14 dp without. The end
                // padding drops to 0 when a trailing icon is present, so that icon reaches the
                // edge itself.
                leadingIcon?.invoke()
                // weight(1f) gives the text area all the width left after the icons and suffix.
                // The 12 dp vertical padding adds to heightIn's 52 dp minimum, so multi-line text
                // can grow the row.
                Box(Modifier.weight(1f).padding(vertical = 12.dp)) {
                    // The placeholder hides as soon as value is non-empty. maxLines = 1 keeps a
                    // long placeholder from making the field taller.
                    if (value.isEmpty() && placeholder != null) {
                        Text(placeholder, style = style.copy(color = textTertiary), maxLines = 1)
                    }
                    // inner() is the editable text and must be called exactly once in the
                    // decoration. It is drawn after the placeholder, so it sits on top in the same
                    // Box.
                    inner()
                }
                // The suffix sits after the weighted text area, so it keeps its own width right
                // before the trailing icon.
                suffix?.invoke()
                trailingIcon?.invoke()
            }
        },
    )
}
