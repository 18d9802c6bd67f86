package ru.r28.msh.ui.clients

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.r28.msh.ui.components.Ph
import ru.r28.msh.ui.theme.textSecondary

/**
 * Decorative search icon: the null content description keeps screen readers from announcing it,
 * and it is tinted with the secondary text colour.
 */
private val magnifyingGlassIcon: @Composable () -> Unit = {
    Icon(
        Ph.magnifyingGlass,
        null,
        Modifier.size(19.dp),
        tint = textSecondary,
    )
}
