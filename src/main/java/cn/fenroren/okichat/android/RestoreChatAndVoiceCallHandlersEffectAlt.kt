/*
 * Its dispose writes both saved handlers, null or not, back to AndroidWorldEventBus. It replaces
 * the current ones without checking which handlers are installed at that point.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class RestoreChatAndVoiceCallHandlersEffectAlt(
    private val previousOpenChat: ((AndroidOpenChatIntentEvent) -> Unit)?,
    private val previousStartVoiceCall: ((AndroidStartVoiceCallWithStageEvent) -> Unit)?
) : DisposableEffectResult {
    override fun dispose() {
        AndroidWorldEventBus.openChatIntentHandler = previousOpenChat
        AndroidWorldEventBus.startVoiceCallHandler = previousStartVoiceCall
    }
}
