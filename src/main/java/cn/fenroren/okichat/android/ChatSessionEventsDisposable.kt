/*
 * Ends the session-events subscription when the owning DisposableEffect leaves composition.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class ChatSessionEventsDisposable(
    private val chatSessionEventsSubscriber: AndroidLittleWorldSessionEventsSubscriber,
) : DisposableEffectResult {
    override fun dispose() {
        chatSessionEventsSubscriber.stopSubscribing()
    }
}
