/*
 * Wraps the Material 3 Switch in app colors. Only the thumb, track and unchecked border colors are
 * overridden; all others come from SwitchDefaults.
 */
package ru.r28.msh.ui.components

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.r28.msh.ui.theme.accent300
import ru.r28.msh.ui.theme.neutral700
import ru.r28.msh.ui.theme.neutral800
import ru.r28.msh.ui.theme.neutral900
import ru.r28.msh.ui.theme.textSecondary

/** Переключатель в цветах приложения. */
@Composable
fun MshSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // State is hoisted: the switch draws checked exactly as passed and only reports taps through
    // onCheckedChange, so it does not move until the caller updates checked.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        colors = SwitchDefaults.colors(
            checkedThumbColor = neutral900,
            checkedTrackColor = accent300,
            uncheckedThumbColor = textSecondary,
            uncheckedTrackColor = neutral800,
            uncheckedBorderColor = neutral700,
        ),
    )
}
