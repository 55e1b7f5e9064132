// Stand-in for androidx.activity.compose.setContent: Compose's Android host is not served here,
// so the composition runs in a Compose desktop ImageComposeScene sized like the activity's display,
// with LocalContext, LocalView, LocalConfiguration and LocalLifecycleOwner provided. The scene is
// kept on the activity as composeScene, through which a run renders, taps and types. The work
// Compose desktop posts to the AWT event thread runs on the main looper, as on a device.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.event.InvocationEvent

/**
 * Compose desktop posts to the AWT event thread what Android's Compose runs on the main thread,
 * such as the layout-rect callbacks, which read and defragment the layout's rect list: run there,
 * they raced the main looper's layout of the same nodes ("LayoutNode N not found in RectList").
 * Pushed onto AWT's queue when setContent is first called, this queue hands that work to the main
 * looper.
 */
private val mainLooperEventQueue = object : EventQueue() {
    override fun dispatchEvent(event: AWTEvent) {
        if (event is InvocationEvent) Handler(Looper.getMainLooper()).post(event::dispatch) else super.dispatchEvent(event)
    }
}.also { Toolkit.getDefaultToolkit().systemEventQueue.push(it) }

fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    composeScene?.close()
    val metrics = resources.displayMetrics
    val activity = this
    val scene = ImageComposeScene(
        width = metrics.widthPixels,
        height = metrics.heightPixels,
        density = Density(metrics.density, resources.configuration.fontScale),
        coroutineContext = Dispatchers.Main,
    ) {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalView provides activity.window.decorView,
            LocalConfiguration provides activity.resources.configuration,
            LocalLifecycleOwner provides activity,
        ) {
            content()
        }
    }
    composeScene = scene
}
