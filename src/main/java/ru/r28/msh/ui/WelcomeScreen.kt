/*
 * Shows a welcome screen on first launch and remembers in shared preferences that it was shown.
 * welcomeNeeded reads a boolean flag that defaults to false, so a fresh install with nothing
 * stored returns true. markWelcomeShown sets that flag. WelcomeScreen only draws the branding and
 * passes the continue tap to its caller; it never calls markWelcomeShown, so the caller must call
 * it, or the screen appears again on the next launch.
 */
package ru.r28.msh.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.r28.msh.ui.components.BrandMark
import ru.r28.msh.ui.components.ButtonTone
import ru.r28.msh.ui.components.MshButton
import ru.r28.msh.ui.theme.bg
import ru.r28.msh.ui.theme.dividerColor
import ru.r28.msh.ui.theme.textSecondary
import ru.r28.msh.ui.theme.textTertiary

/**
 * Both helpers must use the same file name and key, or welcomeNeeded will never read the flag that
 * markWelcomeShown writes.
 */
private const val PREFS = "msh_ui"
private const val KEY_WELCOME_SHOWN = "welcome_shown"

/** Сайт студии. Пока пусто — ссылка скрыта. */
const val R28_URL = ""

/** Показывать стартовый экран только при первом запуске (после установки). */
fun welcomeNeeded(context: Context): Boolean =
    !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_WELCOME_SHOWN, false)

/** Отметить, что стартовый экран показан — больше не появляется. */
fun markWelcomeShown(context: Context) {
    // apply() writes to disk in the background but updates the in-memory value at once, so a later
    // welcomeNeeded call in the same process already returns false.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putBoolean(KEY_WELCOME_SHOWN, true).apply()
}

@Composable
fun WelcomeScreen(onContinue: () -> Unit) {
    // The context is read during composition so the click lambda below can start an activity.
    val ctx = LocalContext.current
    Box(Modifier.fillMaxSize().background(bg)) {
        // safeDrawingPadding keeps the content clear of system bars and cutouts, while the outer
        // Box's background still fills the whole screen.
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this column all the height left after the bottom button, so the
            // brand block is centred in that space and the button stays at the bottom.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(26.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.Start,
            ) {
                BrandMark(96.dp)
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("My Site\nHelper", style = MaterialTheme.typography.headlineLarge)
                    Text(
                        "Записи, клиенты и деньги\nвашего сайта — в одном месте.",
                        color = textSecondary, style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 14.dp),
                    )
                }
                // The divider is 1dp tall and at most 200dp wide, fading from dividerColor to
                // transparent from left to right.
                Box(
                    Modifier.widthIn(max = 200.dp).fillMaxWidth().height(1.dp)
                        .background(Brush.horizontalGradient(listOf(dividerColor, Color.Transparent)))
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "Приложение разработано студией Acme", color = textTertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The link button is added only when the constant holds non-whitespace text;
                    // ACTION_VIEW passes the URL to whatever app handles it, such as a browser.
                    if (R28_URL.isNotBlank()) {
                        MshButton(
                            "Сайт студии",
                            onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(R28_URL))) },
                            tone = ButtonTone.Ghost, height = 40.dp, fontSize = 13.sp,
                        )
                    }
                }
            }
            // This button sits outside the weighted column, so it stays at the bottom; onContinue
            // is passed through unchanged.
            MshButton(
                "Продолжить", onClick = onContinue,
                modifier = Modifier.fillMaxWidth().padding(bottom = 26.dp),
            )
        }
    }
}
