/*
 * On disposal, restores the light-appearance flags of the status and navigation bars to the saved
 * values, and handles each bar separately.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

private class AndroidSystemBarsDisposable(
    private val previousStatus: Boolean?,
    private val controller: WindowInsetsControllerCompat?,
    private val previousNavigation: Boolean?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null saved value or a null controller leaves that bar as it is.
        previousStatus?.let { controller?.isAppearanceLightStatusBars = it }
        previousNavigation?.let { controller?.isAppearanceLightNavigationBars = it }
    }
}
