/*
 * Describes draft text from a preset, which by default focuses the composer without sending.
 */
package cn.fenroren.okichat.android

data class AndroidCapabilityPresetDraftAction(
    val draftText: String,
    val shouldFocusComposer: Boolean = true,
    val shouldAutoSend: Boolean = false
)
