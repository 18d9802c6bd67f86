/*
 * Draws a bottom sheet inside the current layout rather than in a separate window. A full-size Box
 * holds a dimming scrim and a column anchored to the bottom. Taps on the scrim and the system back
 * gesture both go to onDismiss, while the sheet itself swallows its own touches. The sheet has no
 * open or closed state: it is shown for as long as the caller composes it.
 */
package ru.r28.msh.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import ru.r28.msh.ui.theme.neutral700
import ru.r28.msh.ui.theme.surfaceDark

/**
 * Нижний лист поверх экрана: затемнение и колонка снизу, длинное содержимое прокручивается.
 * Нажатие мимо листа и «Назад» вызывают [onDismiss].
 */
@Composable
fun MshSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // BackHandler intercepts back only while this composable is in composition, so normal back
    // handling returns once the sheet is removed.
    BackHandler(onBack = onDismiss)
    Box(Modifier.fillMaxSize()) {
        // The scrim has no indication, so a tap outside the sheet closes it without a ripple over
        // the screen. The interaction source is remembered so it survives recomposition.
        Box(
            Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        )
        // Modifier order matters here. The 40 dp top padding keeps a strip of scrim visible when
        // the content is tall. imePadding and navigationBarsPadding come before verticalScroll, so
        // the keyboard and navigation bar shrink the viewport instead of covering the content. The
        // inner padding comes after the scroll, so it scrolls with the content.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(top = 40.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(surfaceDark)
                // Нажатия по самому листу не доходят до затемнения под ним.
                .pointerInput(Unit) {}
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, top = 10.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The grab handle is a 40×4 dp rounded bar centered at the top. It scrolls away with
            // the content and has no drag behavior.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(width = 40.dp, height = 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(neutral700),
            )
            // Caller content follows the handle with the same 14 dp spacing as between its own
            // children.
            content()
        }
    }
}
