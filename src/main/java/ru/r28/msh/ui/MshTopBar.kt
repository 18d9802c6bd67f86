/*
 * Lays out the main screen's header as one row. On the left is a text column with the tab title
 * and a "site · staff" line, and on the right are three labeled icon actions. The header is
 * stateless: each action only calls the callback it was given, and the caller supplies every text
 * from its own state.
 */
package ru.r28.msh.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.r28.msh.ui.components.Ph
import ru.r28.msh.ui.theme.bg
import ru.r28.msh.ui.theme.textSecondary

/** Шапка главного экрана: раздел, сайт и сотрудник, действия «Обновить», «Настройки», «Выйти». */
@Composable
fun MshTopBar(
    tab: MainTab,
    siteName: String,
    staffName: String,
    onRefresh: () -> Unit,
    onOpenSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    // background comes before statusBarsPadding, so the bg color also fills the area under the
    // status bar while the content starts below it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg)
            .statusBarsPadding()
            .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the three actions, so long
        // names shrink this column instead of pushing the buttons off screen.
        Column(Modifier.weight(1f)) {
            // The title has no overflow setting, so a title longer than one line is clipped rather
            // than ending in an ellipsis.
            Text(tab.title, style = MaterialTheme.typography.headlineMedium, fontSize = 25.sp, maxLines = 1)
            // siteName and staffName are joined with " · ", and the line is ellipsized when it
            // does not fit.
            Text(
                "$siteName · $staffName",
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The order of these calls is the left-to-right order on screen.
        BarAction(Ph.arrowsClockwise, "Обновить", onRefresh)
        BarAction(Ph.gearSix, "Настройки", onOpenSettings)
        BarAction(Ph.signOut, "Выйти", onLogout)
    }
}

/** Действие шапки: иконка с подписью под ней. */
@Composable
private fun BarAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    // clip comes before clickable, so the press ripple stays inside the rounded shape. The padding
    // comes after clickable, so the padded area is part of the tap target.
    Column(
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description because the label under it already names the action.
        Icon(icon, null, tint = textSecondary, modifier = Modifier.size(20.dp))
        Text(label, color = textSecondary, style = MaterialTheme.typography.labelSmall, fontSize = 10.sp)
    }
}
