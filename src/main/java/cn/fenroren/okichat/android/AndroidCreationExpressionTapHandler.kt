/*
 * Handles press-and-hold on the expression control. Every press first hides manual input, then
 * either asks for microphone permission or records speech until the finger lifts. State holders
 * shared with the composable carry the holding flag and the status text.
 */
package cn.fenroren.okichat.android

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AndroidCreationExpressionTapHandler(
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val speech: AndroidCreationSpeechController,
    private val manualInputVisible: MutableState<Boolean>,
    private val hasPermission: MutableState<Boolean>,
    private val isHoldingToTalk: MutableState<Boolean>,
    private val speechStatus: MutableState<String?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
            detectTapGestures(
                onPress = {
                    manualInputVisible.value = false
                    if (!hasPermission.value) {
                        // Without permission, the press only requests RECORD_AUDIO, and recording
                        // does not begin on this press.
                        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    } else {
                        isHoldingToTalk.value = true
                        speechStatus.value = "正在听…松开完成"
                        speech.start()
                        // Suspends until the finger lifts or the gesture is cancelled. Either way,
                        // the lines below clear the holding flag and stop recognition.
                        tryAwaitRelease()
                        isHoldingToTalk.value = false
                        speech.stop()
                    }
                },
            )
        }
}
