/*
 * Undoes a hub's event-bus registrations when its Compose effect is disposed, then bumps the
 * revisions of the life-skill coordinator and the cloud capability store.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

internal class AndroidLittleWorldHubDisposable(
    private val hubOpenChatHandler: (AndroidOpenChatIntentEvent) -> Unit,
    private val previousOpenChat: ((AndroidOpenChatIntentEvent) -> Unit)?,
    private val hubStartVoiceCallHandler: (AndroidStartVoiceCallWithStageEvent) -> Unit,
    private val previousStartVoiceCall: ((AndroidStartVoiceCallWithStageEvent) -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        // This identity check restores the earlier handler only while the hub's own handler is
        // still set, so a handler installed later is not overwritten.
        if (AndroidWorldEventBus.openChatIntentHandler === hubOpenChatHandler) {
            AndroidWorldEventBus.openChatIntentHandler = previousOpenChat
        }
        if (AndroidWorldEventBus.startVoiceCallHandler === hubStartVoiceCallHandler) {
            AndroidWorldEventBus.startVoiceCallHandler = previousStartVoiceCall
        }
        // Both revisions are bumped on every dispose, whether or not any handler was restored.
        AndroidLifeSkillCoordinator.shared.bumpRevision()
        AndroidCloudCapabilityStore.shared.bumpRevision()
    }
}
