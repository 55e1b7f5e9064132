/*
 * Snapshot of chat activity: by default no reply pending, no attachments, unfocused composer.
 */
package cn.fenroren.okichat.android

internal data class AndroidProactiveChatActivity(
    val replyPending: Boolean = false,
    val draft: String = "",
    val attachmentCount: Int = 0,
    val composerFocused: Boolean = false,
)
