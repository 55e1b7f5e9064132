package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class AndroidSystemBarsDisposable(
    private val oldStatus: Boolean?,
    private val controller: WindowInsetsControllerCompat?,
    private val oldNavigation: Boolean?,
) : DisposableEffectResult {
    /**
     * A null old value or a null controller leaves that bar untouched; nothing is reset to a
     * default.
     */
    override fun dispose() {
        // 只恢复记录过原值的系统栏属性。
        // A null previous value means none was recorded, so that bar keeps its current appearance.
        oldStatus?.let { controller?.isAppearanceLightStatusBars = it }
        oldNavigation?.let { controller?.isAppearanceLightNavigationBars = it }
    }
}
