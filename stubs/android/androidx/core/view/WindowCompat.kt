// Stand-in for androidx.core.view (Google's AndroidX, not served here): WindowCompat, ViewCompat,
// WindowInsetsCompat and WindowInsetsControllerCompat over the platform window APIs.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

object WindowCompat {
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) =
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)

    @JvmStatic
    fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window, view)
}

class WindowInsetsCompat(private val insets: WindowInsets) {
    fun toWindowInsets(): WindowInsets = insets
}

/**
 * This works only through the platform insets controller from API 30. Without one it reads false
 * and drops writes, whereas AndroidX falls back to system UI flags on older devices.
 */
class WindowInsetsControllerCompat(private val window: Window, view: View) {
    private fun setLight(flag: Int, light: Boolean) {
        window.insetsController?.setSystemBarsAppearance(if (light) flag else 0, flag)
    }

    private fun isLight(flag: Int) = ((window.insetsController?.systemBarsAppearance ?: 0) and flag) != 0

    var isAppearanceLightStatusBars: Boolean
        get() = isLight(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        set(value) = setLight(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, value)

    var isAppearanceLightNavigationBars: Boolean
        get() = isLight(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        set(value) = setLight(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, value)
}

object ViewCompat {
    @JvmStatic
    fun setOnApplyWindowInsetsListener(view: View, listener: ((View, WindowInsetsCompat) -> WindowInsetsCompat)?) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null)
        } else {
            view.setOnApplyWindowInsetsListener { v, insets -> listener(v, WindowInsetsCompat(insets)).toWindowInsets() }
        }
    }

    @JvmStatic
    fun requestApplyInsets(view: View) = view.requestApplyInsets()
}
