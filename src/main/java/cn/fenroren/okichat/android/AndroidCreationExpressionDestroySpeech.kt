package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class AndroidCreationExpressionDestroySpeech(
    private val speech: AndroidCreationSpeechController,
) : DisposableEffectResult {
    override fun dispose() {
        speech.destroy()
    }
}
