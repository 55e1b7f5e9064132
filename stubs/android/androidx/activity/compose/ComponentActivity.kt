// Stand-in for androidx.activity.compose.setContent: Compose's Android host is not served here,
// so the composition runs in a Compose desktop ImageComposeScene sized like the activity's display,
// with LocalContext, LocalView, LocalConfiguration and LocalLifecycleOwner provided. The scene is
// kept on the activity as composeScene, through which a run renders, taps and types.
package androidx.activity.compose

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
