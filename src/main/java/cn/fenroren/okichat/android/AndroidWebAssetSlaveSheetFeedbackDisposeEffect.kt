/*
 * Restores the previous compliance feedback handler on the shared event bus when this effect is
 * disposed, even if that handler is null.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class AndroidWebAssetSlaveSheetFeedbackDisposeEffect(
    private val previousHandler: (() -> Unit)?
) : DisposableEffectResult {
    override fun dispose() {
        AndroidWorldEventBus.complianceFeedbackHandler = previousHandler
    }
}
