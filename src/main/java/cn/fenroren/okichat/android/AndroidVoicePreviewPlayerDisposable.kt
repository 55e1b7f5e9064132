/*
 * On disposal, replaces the preview player's playing-voice callback with a no-op listener,
 * detaching the earlier callback.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class AndroidVoicePreviewPlayerDisposable(
    private val previewPlayer: AndroidSystemVoicePreviewPlayer
) : DisposableEffectResult {
    override fun dispose() {
        previewPlayer.setOnPlayingVoiceChanged(AndroidVoiceSettingsContentPlayingVoiceListener)
    }
}
