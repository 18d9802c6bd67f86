// Stand-in for androidx.activity.compose.setContent, and the renderer: Android Compose can't be
// had here, so the content runs in JetBrains' off-screen Compose scene (skiko) on Dispatchers.Main
// (the activity's main looper), sized from the display metrics, with LocalContext,
// LocalLifecycleOwner and LocalViewModelStoreOwner set to the activity. Each invalidation renders
// a frame ~16 ms later on the main looper. A run can render a frame to PNG, read the semantics
// nodes, tap a point and set a field's text.
@file:OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)

package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface

/**
 * The parent argument is ignored here, unlike AndroidX, which makes it the composition's parent.
 */
@Suppress("UNUSED_PARAMETER")
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    // Each call builds a new scene, unlike AndroidX, which sets the content of an existing
    // ComposeView.
    composeHost?.close()
    composeHost = ComposeHost(this, content)
}

class ComposeHost internal constructor(activity: ComponentActivity, content: @Composable () -> Unit) {
    private val metrics = activity.resources.displayMetrics
    val width = metrics.widthPixels
    val height = metrics.heightPixels

    /** Semantics owners of the scene's layers (the main content and any popup layers). */
    val semanticsOwners = mutableListOf<SemanticsOwner>()

    private val handler = Handler(Looper.getMainLooper())
    private var framePending = false
    private var closed = false

    private val platformContext = object : PlatformContext {
        override val windowInfo = object : WindowInfo {
            override val isWindowFocused = true
            override val containerSize get() = IntSize(width, height)
        }
        override val inputModeManager = object : InputModeManager {
            override val inputMode = InputMode.Touch
            override fun requestInputMode(inputMode: InputMode) = false
        }
        override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
            override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) {
                semanticsOwners += semanticsOwner
            }
            override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) {
                semanticsOwners -= semanticsOwner
            }
            override fun onSemanticsChange(semanticsOwner: SemanticsOwner) = Unit
            override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) = Unit
        }
    }

    val scene: ComposeScene = CanvasLayersComposeScene(
        density = Density(metrics.density),
        layoutDirection = LayoutDirection.Ltr,
        size = IntSize(width, height),
        coroutineContext = Dispatchers.Main,
        composeSceneContext = object : ComposeSceneContext {
            override val platformContext get() = this@ComposeHost.platformContext
        },
        invalidate = ::scheduleFrame,
    )

    // State written outside composition (the view models' flows) is announced on the main looper,
    // where the scene runs, as Android's global snapshot manager does.
    private val applyPending = java.util.concurrent.atomic.AtomicBoolean()
    private val writes = Snapshot.registerGlobalWriteObserver {
        if (applyPending.compareAndSet(false, true)) handler.post {
            applyPending.set(false)
            Snapshot.sendApplyNotifications()
        }
    }

    init {
        scene.setContent {
            CompositionLocalProvider(
                LocalContext provides activity,
                LocalLifecycleOwner provides activity,
                LocalViewModelStoreOwner provides activity,
                content = content,
            )
        }
        scheduleFrame()
    }

    private fun scheduleFrame() {
        if (framePending || closed) return
        framePending = true
        handler.postDelayed({
            framePending = false
            if (!closed) frame()
        }, 16)
    }

    private val surface = Surface.makeRasterN32Premul(width, height)

    /** Lays out and draws one frame. */
    fun frame() {
        surface.canvas.clear(0)
        scene.render(surface.canvas.asComposeCanvas(), System.nanoTime())
    }

    /** Draws one frame and gives it as PNG bytes. */
    fun render(): ByteArray {
        frame()
        return surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes
    }

    /** A finger's tap at a point of the screen, in pixels. */
    fun tap(position: Offset) {
        scene.sendPointerEvent(PointerEventType.Press, position, type = PointerType.Touch)
        scene.sendPointerEvent(PointerEventType.Release, position, type = PointerType.Touch)
    }

    fun close() {
        if (closed) return
        closed = true
        writes.dispose()
        scene.close()
    }
}
