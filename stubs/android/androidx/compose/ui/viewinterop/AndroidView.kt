// Stand-in for androidx.compose.ui.viewinterop.AndroidView (Compose desktop lacks it): the view is
// made once by factory, updated on each composition and released on dispose. As on a device it is
// attached to the window while composed (so its posts and attach callbacks run); it is not drawn
// into the scene, which shows the space it takes.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    onReset: ((T) -> Unit)? = null,
    onRelease: (T) -> Unit = {},
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val window = LocalView.current as? ViewGroup
    val view = remember(context) { factory(context) }
    SideEffect { update(view) }
    DisposableEffect(view) {
        if (view.parent == null) window?.addView(view)
        onDispose {
            onRelease(view)
            // Released views that are still attached leave the window with their composition.
            if (view.parent === window) window?.removeView(view)
        }
    }
    Box(modifier)
}
