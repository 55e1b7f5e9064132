/*
 * Tears down the voice-call screen when its Compose effect is disposed. dispose first unregisters
 * the behavior-intent listener if a token exists and resets the theater lighting, backdrop and
 * stage state. It then resumes background prefetch, stops session events, asks the life-skill
 * coordinator to clean server theater and game state for this profile and conversation, and
 * removes the lifecycle observer. Finally it detaches the world frame provider, closes the camera
 * and call controllers, releases the in-call music player, and stops the background music.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class VoiceCallDisposeEffect(
    private val behaviorRegToken: String?,
    private val context: Context,
    private val sessionEventsSubscriber: AndroidLittleWorldSessionEventsSubscriber,
    private val profile: AndroidChatProfile,
    private val effectiveConversationId: String,
            lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val callController: AndroidVoiceCallControlling,
    private val cameraController: AndroidWorldCameraController,
    private val scope: DisposableEffectScope,
            bgm: AndroidCallBgmController,
    private val clearTheaterLightingRequested: MutableState<Boolean>,
    private val theaterBackdropAttachment: MutableState<Any?>,
    private val stageVisual: MutableState<Any?>,
    private val inCallMusicPlayer: MediaPlayer,
    private val inCallMusicReleased: MutableState<Boolean>,
    private val inCallMusicPlaying: MutableState<Boolean>,
) : DisposableEffectResult {
    private val lifecycleOwner: LifecycleOwner = lifecycleOwner
    private val bgm: AndroidCallBgmController = bgm

    override fun dispose() {
                behaviorRegToken?.let { WebRtcDualTrackTransport.unregisterBehaviorIntentListener(token = it) }
        // This line only sets the request flag to true and does not clear the lighting itself.
        clearTheaterLightingRequested.value = true
        theaterBackdropAttachment.value = null
        stageVisual.value = AndroidTheaterStageDirector.initialStage()
        // 通话结束后恢复世界场景后台预加载
        Android3DBackgroundPrefetchScheduler.shared(context = context).setVoiceCallActive(active = false)
        sessionEventsSubscriber.stopSubscribing()
        AndroidLifeSkillCoordinator.shared.cleanupServerTheaterAndGameStateOnHangup(
            context = context,
            profileId = profile.profileId,
            conversationId = effectiveConversationId,
        )
        lifecycleOwner.lifecycle.removeObserver(observer = observer)
        // The frame provider is detached before either controller is closed.
        callController.setWorldFrameProvider(null)
        cameraController.close()
        callController.close()
        // 本地曲也停
        runCatching {
            // The flags are set before stop and release, so they read as released even if either
            // call throws. runCatching keeps such a failure from skipping bgm.stop below.
            inCallMusicReleased.value = true
            inCallMusicPlaying.value = false
            inCallMusicPlayer.stop()
            inCallMusicPlayer.release()
        }
        bgm.stop()
    }
}
