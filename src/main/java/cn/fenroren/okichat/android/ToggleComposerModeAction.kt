/*
 * Packages the composer-mode toggle as a () -> Unit callback. Its eight captured values are the
 * speech controller, the keyboard controller and six Compose state holders. Every invoke passes
 * them by name to toggleComposerMode, so that function reads and writes the same state the caller
 * observes.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * 切换输入形态，转发到 toggleComposerMode。
 */
internal class ToggleComposerModeAction(
    private val speechController: AndroidChatSpeechController,
    private val keyboardController: SoftwareKeyboardController?,
    private val voicePhase: MutableState<AndroidVoiceMessagePhase>,
    private val attachmentMenuPresented: MutableState<Boolean>,
    private val composerMode: MutableState<AndroidChatComposerMode>,
    private val pendingAttachments: MutableState<List<AndroidPendingChatAttachment>>,
    private val notice: MutableState<AndroidChatNotice?>,
    private val composerStatus: MutableState<String?>,
) : () -> Unit {
    /**
     * Each call reuses the captured holders, and nothing is cached between calls.
     */
    override fun invoke() {
        toggleComposerMode(
            speechController = speechController,
            keyboardController = keyboardController,
            voicePhase = voicePhase,
            attachmentMenuPresented = attachmentMenuPresented,
            composerMode = composerMode,
            pendingAttachments = pendingAttachments,
            notice = notice,
            composerStatus = composerStatus,
        )
    }
}
