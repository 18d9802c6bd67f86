package ru.r28.msh.ui.orders

/** Сырые ARGB-цвета плашек фильтра: тёмный текст на светлой заливке и цвет фона страницы. */
internal object PillColors {
    /**
     * These are Long literals because 0xFF… exceeds Int; Color(Long) reads them as ARGB.
     */
    const val inkOnFill = 0xFF1B1A1F
    const val bgPage = 0xFF121116
}
