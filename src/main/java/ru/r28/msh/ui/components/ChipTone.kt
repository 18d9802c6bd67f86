package ru.r28.msh.ui.components

/** Цвет чипа. */
enum class ChipTone { Normal, Rose }
