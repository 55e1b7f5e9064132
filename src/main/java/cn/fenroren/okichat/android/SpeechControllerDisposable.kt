/*
 * Holds one speech controller and passes disposal straight through to its destroy call.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

/** 界面退出时销毁语音控制器。 */
internal class SpeechControllerDisposable(
    private val speechController: AndroidChatSpeechController,
) : DisposableEffectResult {
    override fun dispose() {
        speechController.destroy()
    }
}
