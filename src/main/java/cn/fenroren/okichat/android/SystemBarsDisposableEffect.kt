/*
 * Restores the light-appearance flags of the status and navigation bars when a Compose effect is
 * disposed, using the values captured before the effect changed them.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class SystemBarsDisposableEffect(
    private val previousStatus: Boolean?,
    private val controller: WindowInsetsControllerCompat?,
    private val previousNavigation: Boolean?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null previous value or a null controller leaves that bar as it is.
        previousStatus?.let { controller?.isAppearanceLightStatusBars = it }
        previousNavigation?.let { controller?.isAppearanceLightNavigationBars = it }
    }
}
