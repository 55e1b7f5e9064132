/*
 * Writes the saved light-icon flags back to the status and navigation bars when the Compose
 * disposable effect ends.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class AndroidCreationAdaptiveSystemBarsRestore(
    private val oldStatus: Boolean?,
    private val controller: WindowInsetsControllerCompat?,
    private val oldNavigation: Boolean?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null saved flag or a null controller leaves that bar unchanged.
        oldStatus?.let { controller?.isAppearanceLightStatusBars = it }
        oldNavigation?.let { controller?.isAppearanceLightNavigationBars = it }
    }
}
