/*
 * Provides an icon button inside a rounded square, plus the small caption word drawn next to its
 * icon. IconSquare clips, fills, makes the box clickable and pads it, in that order. It then lays
 * out the icon and, when a description is given, IconWord beside it. IconWord hides its text from
 * accessibility because the Icon already carries the full description.
 */
package ru.r28.msh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.r28.msh.ui.theme.textPrimary

/**
 * Кнопка-иконка в скруглённом квадрате; [desc] читает экранный диктор.
 * Иконки — заглушки, поэтому рядом стоит первое слово [desc].
 */
@Composable
fun IconSquare(
    icon: ImageVector,
    desc: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconSize: Dp = 20.dp,
    padding: Dp = 11.dp,
    background: Color = Color.Transparent,
    tint: Color = textPrimary,
) {
    // Clip comes before background and clickable, so the fill and the press ripple both stay
    // inside the 14 dp corners. Padding comes last, so taps on the padded margin also trigger
    // onClick.
    Box(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(background)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(padding),
    ) {
        // The icon and caption sit 6 dp apart and are centered vertically, so a shorter caption
        // lines up with the middle of the icon.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, desc, tint = tint, modifier = Modifier.size(iconSize))
            // A null desc leaves only the icon, with no caption and no accessibility label.
            if (desc != null) IconWord(desc, tint)
        }
    }
}

/**
 * Первое слово описания мелким шрифтом — подпись к иконке-заглушке. В семантику не входит:
 * описание целиком уже отдано диктору.
 */
@Composable
internal fun IconWord(desc: String, color: Color) {
    // substringBefore returns the whole string when there is no space: "Edit entry" shows "Edit",
    // and "Menu" shows "Menu". One unwrapped line keeps the square from growing taller.
    Text(
        desc.substringBefore(' '), color = color, fontSize = 10.sp, lineHeight = 12.sp, letterSpacing = 0.sp,
        maxLines = 1, softWrap = false, modifier = Modifier.clearAndSetSemantics {},
    )
}
