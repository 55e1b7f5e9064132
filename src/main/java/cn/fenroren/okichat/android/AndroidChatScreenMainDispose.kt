/*
 * Tears down a chat screen's main effect in one dispose call. It stops the render watchdog,
 * detaches the lifecycle observer, flushes pending chat-store writes synchronously, closes the
 * voice player, abandons any active voice turn, and reports a default proactive activity. All
 * collaborators and Compose state holders come through the constructor, so the class keeps no
 * state of its own.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class AndroidChatScreenMainDispose(
    private val watchdog: AndroidChatRenderHealthWatchdog,
    private val lifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
    private val voicePlayer: AndroidVoiceMessagePlayer,
    private val onProactiveActivityChanged: (AndroidProactiveChatActivity) -> Unit,
    private val voicePhase: MutableState<AndroidVoiceMessagePhase>,
    private val voiceTurnGeneration: MutableLongState,
    private val voiceController: MutableState<AndroidVoiceMessageControlling?>
) : DisposableEffectResult {
    override fun dispose() {
        watchdog.stop()
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        AndroidEncryptedChatStore.flushPendingWritesSync()
        voicePlayer.close()
        // Abandon a voice turn that is still in progress
        if (voicePhase.value == AndroidVoiceMessagePhase.PREPARING || voicePhase.value == AndroidVoiceMessagePhase.RECORDING || voicePhase.value == AndroidVoiceMessagePhase.TRANSCRIBING) {
            // Bumping the generation before cancelling means work tagged with the old generation
            // no longer matches the current value.
            voiceTurnGeneration.longValue += 1L
            voiceController.value?.cancel()
        }
        onProactiveActivityChanged(AndroidProactiveChatActivity())
    }
}
