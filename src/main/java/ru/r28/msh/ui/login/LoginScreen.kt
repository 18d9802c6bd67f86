/*
 * Renders a login form from a LoginUiState and sends edits and submit requests back through
 * callbacks. The only state it owns is a local flag for whether the password is shown. The login
 * and password fields display state.login and state.password, and each keystroke goes out through
 * onLogin or onPassword. The loading, error and canSubmit values in the state decide which
 * controls are enabled, whether the error line appears and when a submit may fire. Submission can
 * come from the keyboard Done action or from the button, and the two paths are gated differently.
 */
package ru.r28.msh.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import ru.r28.msh.ui.components.BrandMark
import ru.r28.msh.ui.components.ErrorLine
import ru.r28.msh.ui.components.IconSquare
import ru.r28.msh.ui.components.LabeledField
import ru.r28.msh.ui.components.MshButton
import ru.r28.msh.ui.components.MshTextField
import ru.r28.msh.ui.components.Ph
import ru.r28.msh.ui.theme.bg
import ru.r28.msh.ui.theme.surfaceDark
import ru.r28.msh.ui.theme.textSecondary
import ru.r28.msh.ui.theme.textTertiary

@Composable
fun LoginScreen(
    state: LoginUiState,
    onLogin: (String) -> Unit,
    onPassword: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    // Starts hidden. plain remember keeps the flag across recompositions but not across
    // configuration changes, which reset it to hidden.
    var showPassword by remember { mutableStateOf(false) }

    // The safe-drawing and IME paddings sit on the box, so the maxHeight it exposes to the column
    // below is the space left after system bars and the on-screen keyboard.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(bg)
            .safeDrawingPadding()
            .imePadding(),
    ) {
        // verticalScroll comes before heightIn(min = maxHeight), so the column is at least one
        // screen tall and CenterVertically can center the form when it fits. When the keyboard
        // shrinks maxHeight below the content height, the column grows and scrolls instead.
        // Padding comes after heightIn, so it falls inside that minimum height.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = 28.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start,
        ) {
            // The bottom padding adds 6dp to the column's 20dp spacing, so the gap under the
            // header is 26dp.
            Row(
                Modifier.padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BrandMark(44.dp)
                Text("Вход", style = MaterialTheme.typography.headlineSmall, fontSize = 20.sp)
            }

            LabeledField("Логин") {
                // With ImeAction.Next, the keyboard's action key moves focus on to the password
                // field instead of submitting.
                MshTextField(
                    state.login, onLogin, enabled = !state.loading, containerColor = surfaceDark,
                    height = 56.dp, radius = 18.dp,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Next,
                    ),
                )
            }

            Column {
                LabeledField("Пароль") {
                    // isError depends on state.error alone, so any error in the state marks only
                    // this field, never the login field.
                    MshTextField(
                        state.password, onPassword, enabled = !state.loading, isError = state.error != null,
                        containerColor = surfaceDark, height = 56.dp, radius = 18.dp,
                        textStyle = if (showPassword) {
                            MaterialTheme.typography.bodyLarge
                        } else {
                            // While the password is masked, the larger size and 0.22em letter
                            // spacing spread the mask dots apart. Revealed text uses the plain
                            // body style.
                            MaterialTheme.typography.bodyLarge.copy(
                                fontSize = 18.sp,
                                letterSpacing = 0.22.em,
                            )
                        },
                        visualTransformation = if (showPassword) {
                            VisualTransformation.None
                        } else {
                            PasswordVisualTransformation()
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = {
                            if (state.canSubmit) {
                                // The keyboard path checks only canSubmit. If canSubmit is false,
                                // Done does nothing, even while loading.
                                onSubmit()
                            }
                        }),
                        trailingIcon = {
                            IconSquare(
                                icon = if (showPassword) Ph.eyeSlash else Ph.eye,
                                desc = if (showPassword) "Скрыть пароль" else "Показать пароль",
                                onClick = { showPassword = !showPassword },
                                padding = 14.dp,
                                tint = textSecondary,
                            )
                        },
                    )
                }
                // Sits in the inner Column so the error line hangs 9dp under the password field
                // instead of taking the outer 20dp spacing. It is drawn only when error is
                // non-null.
                state.error?.let { ErrorLine(it, Modifier.padding(top = 9.dp)) }
            }

            // enabled is canSubmit || loading. For example, canSubmit false and loading true gives
            // true, so the button stays enabled while loading and the spinner state is passed
            // separately. Clicks then call onSubmit without the canSubmit check used on the Done
            // path.
            MshButton(
                "Войти",
                onSubmit,
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                enabled = state.canSubmit || state.loading,
                loading = state.loading,
            )

            // The column aligns children to Start, so fillMaxWidth is needed for TextAlign.Center
            // to center this note across the whole form width.
            Text(
                "Логин и пароль выдаёт студия Lumen",
                Modifier.fillMaxWidth(),
                color = textTertiary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
