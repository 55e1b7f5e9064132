/*
 * Restores the previous compliance feedback handler on dispose, but only while a handler is still
 * set. If the bus has already been cleared to null, it stays null.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class HallScreenHandlerRestoreDisposeEffect(
    private val previousHandler: (() -> Unit)?
) : DisposableEffectResult {
    override fun dispose() {
        if (AndroidWorldEventBus.complianceFeedbackHandler != null) {
            AndroidWorldEventBus.complianceFeedbackHandler = previousHandler
        }
    }
}
