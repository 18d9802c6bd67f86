/*
 * Label and colours used to display one order status.
 */
package ru.r28.msh.ui.orders

import androidx.compose.ui.graphics.Color

data class StatusTone(val label: String, val container: Color, val content: Color, val stripe: Color)
