// Stand-in for androidx.activity.ComponentActivity (Google's AndroidX, not served here): an
// Activity that is a LifecycleOwner, keeps the back callbacks of BackHandler and the result
// launchers of rememberLauncherForActivityResult, and holds the Compose scene that setContent made.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * Raises each lifecycle event on its registry around the platform callbacks, gives back presses to
 * the newest enabled callback and routes results and permission answers by request code.
 */
open class ComponentActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry

    /** The scene setContent hosts the composition in; null before setContent. */
    var composeScene: ImageComposeScene? = null
        internal set

    internal val backCallbacks = ArrayList<BackCallback>()
    internal val resultCallbacks = HashMap<Int, (Int, Intent?) -> Unit>()
    internal val permissionCallbacks = HashMap<Int, (Array<out String>, IntArray) -> Unit>()
    internal var nextRequestCode = 0x4F00

    internal class BackCallback(var enabled: Boolean, var onBack: () -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        composeScene?.close()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        resultCallbacks[requestCode]?.invoke(resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        @Suppress("DEPRECATION") super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionCallbacks[requestCode]?.invoke(permissions, grantResults)
    }
}

/** Stand-in for androidx.activity.enableEdgeToEdge: the window draws behind clear system bars. */
fun ComponentActivity.enableEdgeToEdge() {
    // Both bars stay fully clear with icons untouched, unlike the library's defaults, which set
    // icon contrast and a button-navigation scrim.
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = android.graphics.Color.TRANSPARENT
    window.navigationBarColor = android.graphics.Color.TRANSPARENT
}
