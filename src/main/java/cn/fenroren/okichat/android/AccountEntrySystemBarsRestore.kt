/*
 * Puts the status and navigation bar icon appearance back to the earlier light or dark setting
 * when the Compose effect ends; a null value or controller leaves that bar unchanged.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

private class AccountEntrySystemBarsRestore(
    private val oldStatus: Boolean?,
    private val controller: WindowInsetsControllerCompat?,
    private val oldNavigation: Boolean?,
) : DisposableEffectResult {
    override fun dispose() {
        oldStatus?.let { old -> controller?.isAppearanceLightStatusBars = old }
        oldNavigation?.let { old -> controller?.isAppearanceLightNavigationBars = old }
    }
}
