package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

private class AndroidLittleWorldHubDisposable(
    private val hubOpenChatHandler: (Any?) -> Unit,
    private val previousOpenChat: ((Any?) -> Unit)?,
    private val hubStartVoiceCallHandler: (Any?) -> Unit,
    private val previousStartVoiceCall: ((Any?) -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        // Restore only while the hub's own handler is still installed, so one installed later
        // elsewhere is not overwritten.
        if (AndroidWorldEventBus.openChatIntentHandler === hubOpenChatHandler) {
            AndroidWorldEventBus.openChatIntentHandler = previousOpenChat
        }
        if (AndroidWorldEventBus.startVoiceCallHandler === hubStartVoiceCallHandler) {
            AndroidWorldEventBus.startVoiceCallHandler = previousStartVoiceCall
        }
        // Bumped on every disposal, even when no handler was restored.
        AndroidLifeSkillCoordinator.shared.bumpRevision()
        AndroidCloudCapabilityStore.shared.bumpRevision()
    }
}
