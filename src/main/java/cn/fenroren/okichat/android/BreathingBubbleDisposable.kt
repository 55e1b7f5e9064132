/*
 * Serves as the cleanup result of a Compose DisposableEffect. On dispose it first flushes queued
 * breathing-bubble messages into the store and list state, and then ends the active stream.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class BreathingBubbleDisposable(
    private val pendingBreathingBubbles: MutableList<Pair<AndroidChatMessage, String>>,
    private val store: ChatMessageStore,
    private val activeBreathingJob: MutableState<Job?>,
    private val messages: MutableState<List<AndroidChatMessage>>,
    private val activeStreamCancellable: MutableState<AuthenticatedHttpCancellable?>,
) : DisposableEffectResult {
    override fun dispose() {
        flushPendingBreathingBubblesImmediately(
            pendingBreathingBubbles = pendingBreathingBubbles,
            store = store,
            activeBreathingJob = activeBreathingJob,
            messages = messages,
        )
        // The ?. skips cancel when no stream is held. Setting the value to null afterward means a
        // later dispose finds nothing to cancel.
        activeStreamCancellable.value?.cancel()
        activeStreamCancellable.value = null
    }
}
