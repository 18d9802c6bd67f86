/*
 * Wraps MshTextField with amount styling: accent colors, a currency suffix, a decimal keyboard and
 * ThousandsTransformation. The grouping is visual only, so value and onChange carry the text as
 * typed, and the caller parses it.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.accent100
import ru.r28.msh.ui.theme.accent700
import ru.r28.msh.ui.theme.accent900
import ru.r28.msh.ui.theme.textSecondary

/** Крупное поле суммы: цифры группируются по тысячам, справа — валюта. */
@Composable
fun AmountField(
    value: String,
    onChange: (String) -> Unit,
    currency: String,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    valueStyle: TextStyle = MaterialTheme.typography.headlineSmall,
    height: Dp = 58.dp,
) {
    // KeyboardType.Decimal only chooses the on-screen keyboard and does not stop other characters,
    // so checking the input and setting isError is left to the caller. The suffix uses valueStyle
    // in the secondary color so it lines up with the number.
    MshTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        placeholder = "0",
        isError = isError,
        textStyle = valueStyle.copy(color = accent100),
        containerColor = accent900,
        focusedBorder = accent700,
        height = height,
        suffix = { Text(currency, color = textSecondary, style = valueStyle) },
        visualTransformation = ThousandsTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}
