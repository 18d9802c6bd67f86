// Stand-in for androidx.activity.compose's BackHandler and rememberLauncherForActivityResult:
// back presses of the activity reach the innermost enabled handler; the permission launcher asks
// through the activity's requestPermissions and hands the answer to its callback.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val current by rememberUpdatedState(onBack)
    DisposableEffect(activity, enabled) {
        val handler = { current() }
        if (enabled) activity.backHandlers += handler
        onDispose { activity.backHandlers -= handler }
    }
}

class ManagedActivityResultLauncher<I>(private val start: (I) -> Unit) {
    fun launch(input: I) = start(input)
}

@Composable
fun <O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<String, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<String> {
    val activity = LocalContext.current as ComponentActivity
    val current by rememberUpdatedState(onResult)
    val code = remember { 1000 + activity.permissionCallbacks.size }
    DisposableEffect(activity) {
        @Suppress("UNCHECKED_CAST")
        activity.permissionCallbacks[code] = { granted -> current(granted as O) }
        onDispose { activity.permissionCallbacks.remove(code) }
    }
    // The contract is ignored here: launch always requests the one permission and passes the first
    // grant result. In the library, the contract builds the request and parses the result.
    return remember { ManagedActivityResultLauncher { permission -> activity.requestPermissions(arrayOf(permission), code) } }
}
