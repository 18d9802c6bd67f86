package ru.r28.msh.ui.components

/** Цветовой тон аватара/плашки. */
enum class AvatarTone { Accent, Neutral, Rose }
