/*
 * Waits for a shake's vertigo time, then issues a renderer command with the next sequence number,
 * using an explicit face clip when the mood has a resting clip and the default face otherwise.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun androidCommandPulse(
    event: AndroidDeviceShakeEvent,
    mood: AndroidOkiMoodState,
    commandSequence: MutableState<Long>,
    rendererCommand: MutableState<RendererCommand?>,
) {
    // Seconds become milliseconds and toLong drops any fraction, for example 1.5 gives 1500.
    delay((event.vertigoSeconds * 1_000.0).toLong())
    commandSequence.value += 1
    rendererCommand.value = RendererCommand(
        sequence = commandSequence.value,
        faceMode = if (mood.restingFaceClip == null) RendererFaceMode.DEFAULT else RendererFaceMode.EXPLICIT,
        faceClip = mood.restingFaceClip,
    )
}
