/*
 * Rules for confirming a voice change: whether a trimmed selection is pending, whether to confirm
 * it and which verb to show. While a clone is active, even the current voice counts as a change.
 */
package cn.fenroren.okichat.android

object AndroidSystemVoiceSelectionContract {
    fun pendingVoiceId(
        selectedVoiceId: String,
        currentVoiceId: String,
        cloneActive: Boolean,
    ): String? =
        selectedVoiceId.trim().takeIf { candidate ->
            candidate.isNotBlank() && (cloneActive || candidate != currentVoiceId.trim())
        }

    fun shouldShowConfirmation(
        pendingVoiceId: String?,
        currentVoiceId: String,
        cloneActive: Boolean,
    ): Boolean =
        pendingVoiceId.orEmpty().isNotBlank() &&
            (cloneActive || pendingVoiceId != currentVoiceId)

    fun replacementVerb(
        pendingVoiceId: String,
        currentVoiceId: String,
        cloneActive: Boolean,
    ): String =
        if (cloneActive && pendingVoiceId == currentVoiceId) "切换为" else "替换为"
}
