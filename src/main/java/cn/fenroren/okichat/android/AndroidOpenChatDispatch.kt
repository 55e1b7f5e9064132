/*
 * Holds optional text to auto-send and an optional prefill draft.
 */
package cn.fenroren.okichat.android

data class AndroidOpenChatDispatch(
    val autoSendText: String?,
    val prefillDraft: String?,
)
