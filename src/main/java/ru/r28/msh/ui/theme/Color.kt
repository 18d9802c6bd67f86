/*
 * Holds the dark palette as Compose colors. MSHTheme maps them into the Material scheme, and
 * screens such as the filter pills also use them directly.
 */
package ru.r28.msh.ui.theme

import androidx.compose.ui.graphics.Color

// Палитра тёмной темы. Фон страницы и тёмные чернила совпадают с сырыми цветами плашек фильтра.

val bg = Color(0xFF121116)
/**
 * surfaceDark is both the Material surface and the fill of unselected pills.
 */
val surfaceDark = Color(0xFF1D1C22)
val dividerColor = Color(0xFF2E2D35)

val textPrimary = Color(0xFFF3F1EE)
val textSecondary = Color(0xFFA09EA8)
val textMuted = Color(0xFF85838D)
val textTertiary = Color(0xFF6F6D77)

/** Акцент (500); светлее — 100…300, темнее — 700…900. */
val accent = Color(0xFF5CB883)
val accent100 = Color(0xFFE3F4E9)
val accent200 = Color(0xFFBFE6CD)
val accent300 = Color(0xFF97D7AF)
val accent700 = Color(0xFF24432F)
val accent800 = Color(0xFF1C3526)
val accent900 = Color(0xFF15261C)
val greenTint = Color(0xFF22362A)

val neutral500 = Color(0xFF6B6973)
val neutral700 = Color(0xFF3B3A42)
val neutral800 = Color(0xFF2A2930)
val neutral900 = Color(0xFF1B1A1F)

val rose = Color(0xFFF08DA6)
val rose700 = Color(0xFF6E3142)

/**
 * Each status color has a paired Bg value; statusBadBg becomes errorContainer with statusBad drawn
 * on it.
 */
val statusOk = Color(0xFF6FCFA0)
val statusOkBg = Color(0xFF17322A)
val statusBad = Color(0xFFF07C7C)
val statusBadBg = Color(0xFF3A1D20)
val statusWarn = Color(0xFFEBC06A)
val statusWarnBg = Color(0xFF352A15)
