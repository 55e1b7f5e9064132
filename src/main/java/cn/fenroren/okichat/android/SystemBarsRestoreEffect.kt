/*
 * Compose effect result that restores the status-bar and navigation-bar light-appearance flags
 * saved before the effect began.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class SystemBarsRestoreEffect(
    private val oldStatus: Boolean?,
    private val controller: WindowInsetsControllerCompat?,
    private val oldNavigation: Boolean?,
) : DisposableEffectResult {
    override fun dispose() {
        // Each bar is restored on its own, and a null saved flag or a null controller leaves that
        // bar unchanged.
        oldStatus?.let { controller?.isAppearanceLightStatusBars = it }
        oldNavigation?.let { controller?.isAppearanceLightNavigationBars = it }
    }
}
