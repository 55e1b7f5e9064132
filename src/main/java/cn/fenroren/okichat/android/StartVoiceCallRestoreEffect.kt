package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class StartVoiceCallRestoreEffect(
    private val chatDefaultVoiceCallHandler: (AndroidStartVoiceCallWithStageEvent) -> Unit,
    private val previousStartVoiceCall: ((AndroidStartVoiceCallWithStageEvent) -> Unit)?
) : DisposableEffectResult {
    override fun dispose() {
        // Restore only if the chat's own handler is still the installed one.
        if (AndroidWorldEventBus.startVoiceCallHandler === chatDefaultVoiceCallHandler) {
            AndroidWorldEventBus.startVoiceCallHandler = previousStartVoiceCall
        }
    }
}
