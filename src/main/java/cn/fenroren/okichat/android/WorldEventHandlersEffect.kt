/*
 * Compose effect result that restores the open-chat and start-voice-call handlers on
 * AndroidWorldEventBus that were in place before the effect, including null ones.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

internal class WorldEventHandlersEffect(
    private val previousOpenChat: ((AndroidOpenChatIntentEvent) -> Unit)?,
    private val previousStartVoiceCall: ((AndroidStartVoiceCallWithStageEvent) -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        AndroidWorldEventBus.openChatIntentHandler = previousOpenChat
        AndroidWorldEventBus.startVoiceCallHandler = previousStartVoiceCall
    }
}
