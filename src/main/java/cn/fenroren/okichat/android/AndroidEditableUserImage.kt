package cn.fenroren.okichat.android

/**
 * The image the person asked the companion to change from the gallery; the next text they send is
 * the instruction for it.
 */
data class AndroidEditableUserImage(
    val messageId: String,
    val attachment: AndroidChatAttachment,
)
