package ru.r28.msh.ui.components

import androidx.compose.ui.graphics.Color

/**
 * The border is nullable, while the container and content colours are always set.
 */
private data class ToneColors(
    val container: Color,
    val content: Color,
    val border: Color?,
)
