package cn.fenroren.okichat.android

/**
 * An image of the thread the gallery can page to: the attachment, the message it belongs to and
 * the sender label shown over it.
 */
data class AndroidChatVisibleImageSeed(
    val messageId: String,
    val attachment: AndroidChatAttachment,
    val senderLabel: String,
)
