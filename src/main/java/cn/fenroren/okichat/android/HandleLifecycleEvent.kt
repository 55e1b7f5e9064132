package cn.fenroren.okichat.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * What the call sheet does as its screen comes and goes. Leaving the foreground stops the world
 * camera; coming back restores the call's audio route, restarts the camera if it was on
 * ([pendingState]), restarts the usage meter and the quota check of a live call, and redials a
 * call that failed for want of the microphone once permission has been granted meanwhile.
 */
internal fun handleLifecycleEvent(
    controlling: AndroidVoiceCallControlling,
    preview: Boolean,
    context: Context,
    cameraController: AndroidWorldCameraController,
    meterState: MutableState<*>,
    resumeMeterState: MutableState<Int>,
    resumeQuotaState: MutableState<Int>,
    currentCallPhaseState: MutableState<AndroidVoiceCallPhase>,
    lastCallErrorState: MutableState<String?>,
    pendingState: MutableState<*>,
    source: LifecycleOwner,
    event: Lifecycle.Event,
) {
    when (event) {
        Lifecycle.Event.ON_STOP -> cameraController.stop()
        Lifecycle.Event.ON_RESUME -> {
            controlling.onHostResume()
            if (pendingState.value == true) cameraController.start()
            val phase = currentCallPhaseState.value
            if (!preview && phase != AndroidVoiceCallPhase.ENDED) {
                // A meter that had started keeps counting from where it was.
                if (((meterState.value as? IntArray)?.get(0) ?: 0) > 0) resumeMeterState.value += 1
                resumeQuotaState.value += 1
            }
            val micGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            if (phase == AndroidVoiceCallPhase.FAILED && lastCallErrorState.value == MICROPHONE_FAILURE && micGranted) {
                lastCallErrorState.value = null
                controlling.retry()
            }
        }
        else -> Unit
    }
}

/** The session's failure line when the microphone or call audio could not start. */
private const val MICROPHONE_FAILURE = "麦克风或通话音频无法启动。"
