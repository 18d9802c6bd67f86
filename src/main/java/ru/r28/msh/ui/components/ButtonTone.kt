package ru.r28.msh.ui.components

/** Цвет кнопки. */
enum class ButtonTone { Primary, Secondary, Soft, Tonal, Danger, Warn, Ghost }
