package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class AndroidCreationExpressionStopGuideAudio(
    private val guideAudio: AndroidCreationGuideAudio,
) : DisposableEffectResult {
    override fun dispose() {
        guideAudio.stop()
    }
}
