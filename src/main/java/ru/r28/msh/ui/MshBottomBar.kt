/*
 * Draws the bottom navigation with one item per MainTab entry, in declaration order. It holds no
 * state of its own. A tap only calls onSelect, and the highlight moves only when the caller passes
 * the new tab back as selected.
 */
package ru.r28.msh.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import ru.r28.msh.ui.theme.accent300
import ru.r28.msh.ui.theme.surfaceDark
import ru.r28.msh.ui.theme.textSecondary

/** Нижняя панель с пятью вкладками; у выбранной — закрашенная иконка. */
@Composable
fun MshBottomBar(selected: MainTab, onSelect: (MainTab) -> Unit) {
    NavigationBar(containerColor = surfaceDark) {
        // Adding a MainTab entry adds an item here. Labels are limited to one line at 10.sp so the
        // tabs fit across the bar.
        MainTab.entries.forEach { tab ->
            val on = tab == selected
            // The indicator is transparent, so selection shows only through the accent color and
            // the switch to activeIcon.
            NavigationBarItem(
                selected = on,
                onClick = { onSelect(tab) },
                icon = { Icon(if (on) tab.activeIcon else tab.icon, contentDescription = null) },
                label = { Text(tab.title, fontSize = 10.sp, maxLines = 1) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = accent300,
                    selectedTextColor = accent300,
                    indicatorColor = Color.Transparent,
                    unselectedIconColor = textSecondary,
                    unselectedTextColor = textSecondary,
                ),
            )
        }
    }
}
