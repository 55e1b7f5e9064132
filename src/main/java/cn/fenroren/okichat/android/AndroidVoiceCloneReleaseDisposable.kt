/*
 * On disposal, cancels the clone recorder, releases the preview player and closes voice control,
 * in that order.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

internal class AndroidVoiceCloneReleaseDisposable(
    private val recorder: AndroidVoiceCloneRecorder,
    private val previewPlayer: AndroidSystemVoicePreviewPlayer,
    private val voiceControl: AndroidVoiceControlServing
) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
        previewPlayer.release()
        voiceControl.close()
    }
}
