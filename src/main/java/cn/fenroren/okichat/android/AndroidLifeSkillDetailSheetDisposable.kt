/*
 * Puts the saved open-chat handler back on the event bus when a Compose effect is disposed.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

internal class AndroidLifeSkillDetailSheetDisposable(
    private val previousOpenChat: ((AndroidOpenChatIntentEvent) -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        // The handler is restored even if something else replaced it in the meantime.
        AndroidWorldEventBus.openChatIntentHandler = previousOpenChat
    }
}
