/*
 * Defines placeholder icons as ImageVectors built from three simple shapes. Each icon calls
 * icon(), which creates a 24×24 viewport with one black even-odd path and hands the PathBuilder to
 * a lambda that adds discs, rectangles or a triangle. Two nested shapes in one path cancel where
 * they overlap, which gives rings and frames, while a single shape gives a solid fill. Black is
 * only the base color, because Icon applies its own tint.
 */
package ru.r28.msh.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Иконки-заглушки: каждая — одна простая сплошная фигура 24×24, цвет задаёт tint.
 * Варианты *Fill закрашены целиком, обычные — кольцо или рамка той же фигуры.
 */
object Ph {
    /**
     * Each val is built once, when Ph is first accessed. Many icons share one shape, and only
     * their names differ.
     */
    val alarm = icon("alarm") { disc(8f) }
    val arrowBendDownRightFill = icon("arrowBendDownRightFill") { triangle(right = true) }
    val arrowLeft = icon("arrowLeft") { triangle(right = false) }
    /**
     * Two concentric discs with radii 9 and 6 leave a ring 3 units wide under even-odd fill.
     */
    val arrowsClockwise = icon("arrowsClockwise") { disc(9f); disc(6f) }
    val arrowsLeftRight = icon("arrowsLeftRight") { disc(9f); disc(6f) }
    val arrowsLeftRightFill = icon("arrowsLeftRightFill") { disc(9f) }
    val batteryCharging = icon("batteryCharging") { rect(3f, 7f, 21f, 17f) }
    val bell = icon("bell") { triangle(up = true) }
    val bellRingingFill = icon("bellRingingFill") { triangle(up = true) }
    /**
     * Nested rectangles 3..21 and 6..18 leave a frame 3 units wide; the Fill variant keeps only
     * the outer one.
     */
    val calendarBlank = icon("calendarBlank") { rect(3f, 3f, 21f, 21f); rect(6f, 6f, 18f, 18f) }
    val calendarBlankFill = icon("calendarBlankFill") { rect(3f, 3f, 21f, 21f) }
    val chatCircle = icon("chatCircle") { disc(9f); disc(6f) }
    val check = icon("check") { triangle(up = false) }
    val clock = icon("clock") { disc(9f); disc(6f) }
    val coffee = icon("coffee") { rect(5f, 5f, 19f, 19f) }
    val creditCard = icon("creditCard") { rect(2f, 5f, 22f, 19f); rect(5f, 8f, 19f, 16f) }
    val creditCardFill = icon("creditCardFill") { rect(2f, 5f, 22f, 19f) }
    val deviceMobileFill = icon("deviceMobileFill") { rect(6f, 2f, 18f, 22f) }
    val dotsThree = icon("dotsThree") { rect(3f, 10f, 21f, 14f) }
    val dotsThreeFill = icon("dotsThreeFill") { rect(3f, 8f, 21f, 16f) }
    val eye = icon("eye") { disc(8f) }
    val eyeSlash = icon("eyeSlash") { disc(8f); disc(5f) }
    val gearSix = icon("gearSix") { disc(9f); disc(4f) }
    val listChecks = icon("listChecks") { rect(3f, 3f, 21f, 21f); rect(6f, 6f, 18f, 18f) }
    val listChecksFill = icon("listChecksFill") { rect(3f, 3f, 21f, 21f) }
    val magnifyingGlass = icon("magnifyingGlass") { disc(8f); disc(5f) }
    val money = icon("money") { rect(2f, 6f, 22f, 18f); rect(5f, 9f, 19f, 15f) }
    val moneyFill = icon("moneyFill") { rect(2f, 6f, 22f, 18f) }
    val pencilSimple = icon("pencilSimple") { rect(10f, 3f, 14f, 21f) }
    val phone = icon("phone") { disc(8f) }
    val plus = icon("plus") { rect(10f, 4f, 14f, 20f) }
    val signOut = icon("signOut") { triangle(right = true) }
    val sunHorizon = icon("sunHorizon") { disc(9f); disc(6f) }
    val sunHorizonFill = icon("sunHorizonFill") { disc(9f) }
    val telegramLogo = icon("telegramLogo") { triangle(right = true) }
    val trash = icon("trash") { rect(6f, 4f, 18f, 21f) }
    val users = icon("users") { disc(9f); disc(6f) }
    val usersFill = icon("usersFill") { disc(9f) }
    val wallet = icon("wallet") { rect(3f, 5f, 21f, 19f); rect(6f, 8f, 18f, 16f) }
    val walletFill = icon("walletFill") { rect(3f, 5f, 21f, 19f) }
    val warningFill = icon("warningFill") { triangle(up = true) }
    val whatsappLogo = icon("whatsappLogo") { disc(9f) }
    val x = icon("x") { rect(4f, 10f, 20f, 14f) }
}

/** Фигуры внутри одного контура вычитаются (even-odd): так получаются кольцо и рамка. */
private fun icon(name: String, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, pathBuilder = shape)
        .build()

/** Круг с центром в середине. */
private fun PathBuilder.disc(r: Float) {
    // The path starts at the leftmost point of the circle; for r = 8 that is (4, 12).
    moveTo(12f - r, 12f)
    // The circle is drawn as two half arcs because an arc that ends at its own start point draws
    // nothing. This arc moves 2r right, to (20, 12) for r = 8.
    arcToRelative(r, r, 0f, true, true, 2 * r, 0f)
    // With the same sweep direction it returns to the start point and completes the circle.
    arcToRelative(r, r, 0f, true, true, -2 * r, 0f)
    close()
}

/**
 * Traces an axis-aligned rectangle from (left, top) to (right, bottom) in viewport units. Its
 * direction does not matter under even-odd fill.
 */
private fun PathBuilder.rect(left: Float, top: Float, right: Float, bottom: Float) {
    moveTo(left, top)
    horizontalLineTo(right)
    verticalLineTo(bottom)
    horizontalLineTo(left)
    close()
}

/** Треугольник остриём вправо/влево или вверх/вниз. */
private fun PathBuilder.triangle(right: Boolean? = null, up: Boolean? = null) {
    when {
        // right is checked first, so passing both right and up draws the horizontal triangle. With
        // neither set, the else branch draws the downward one, which check uses.
        right == true -> { moveTo(5f, 4f); lineTo(20f, 12f); lineTo(5f, 20f) }
        right == false -> { moveTo(19f, 4f); lineTo(4f, 12f); lineTo(19f, 20f) }
        // The upward triangle has its apex at (12, 3) and its base along y = 20, from x = 22 to x
        // = 2.
        up == true -> { moveTo(12f, 3f); lineTo(22f, 20f); lineTo(2f, 20f) }
        else -> { moveTo(2f, 5f); lineTo(22f, 5f); lineTo(12f, 20f) }
    }
    // close() adds the third edge back to the first vertex.
    close()
}
