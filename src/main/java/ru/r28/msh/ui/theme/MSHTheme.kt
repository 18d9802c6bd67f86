/*
 * Builds a fixed dark Material theme from the palette, with no light scheme or system-driven
 * switch. Every screen wrapped in MSHTheme gets these colors.
 */
package ru.r28.msh.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Color slots not listed here keep darkColorScheme's defaults.
 */
private val colors = darkColorScheme(
    primary = accent300,
    onPrimary = neutral900,
    primaryContainer = accent800,
    onPrimaryContainer = accent100,
    secondary = rose,
    onSecondary = neutral900,
    background = bg,
    onBackground = textPrimary,
    surface = surfaceDark,
    onSurface = textPrimary,
    surfaceVariant = neutral800,
    onSurfaceVariant = textSecondary,
    surfaceContainer = surfaceDark,
    surfaceContainerHigh = neutral800,
    outline = dividerColor,
    outlineVariant = dividerColor,
    error = statusBad,
    onError = neutral900,
    errorContainer = statusBadBg,
    onErrorContainer = statusBad,
)

/** Тёмная тема приложения. Текст вне Surface тоже светлый. */
@Composable
fun MSHTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors) {
        // The value is provided inside MaterialTheme, so content reads this color rather than the
        // theme's default. A Surface still replaces it with its own content color.
        CompositionLocalProvider(LocalContentColor provides textPrimary, content = content)
    }
}
