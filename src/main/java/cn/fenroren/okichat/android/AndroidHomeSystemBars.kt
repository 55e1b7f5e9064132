package cn.fenroren.okichat.android

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Home-style screens: dark bar icons over the light paper, light icons in the dark scheme.
 */
@Composable
fun AndroidHomeSystemBars() {
    AndroidLightSystemBars(lightBars = !LocalAndroidAccountIsDark.current)
}

/**
 * The sign-in and recovery screens take their scheme from the caller.
 */
@Composable
fun AndroidAccountEntrySystemBars(isDark: Boolean) {
    AndroidLightSystemBars(lightBars = !isDark)
}

/**
 * Sets both bars' icon appearance while the caller is shown and puts back what was there before
 * when it leaves.
 */
@Composable
private fun AndroidLightSystemBars(lightBars: Boolean) {
    val view = LocalView.current
    val context = LocalContext.current
    DisposableEffect(view, lightBars) {
        var host = context
        while (host !is Activity && host is ContextWrapper) host = host.baseContext
        val window = (host as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        val previousStatus = controller?.isAppearanceLightStatusBars
        val previousNavigation = controller?.isAppearanceLightNavigationBars
        controller?.isAppearanceLightStatusBars = lightBars
        controller?.isAppearanceLightNavigationBars = lightBars
        SystemBarsDisposableEffect(previousStatus, controller, previousNavigation)
    }
}
