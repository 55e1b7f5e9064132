package cn.fenroren.okichat.android

/**
 * An attachment of a sent message whose upload has not finished; it is tried again when the screen
 * returns to the foreground.
 */
data class AndroidPendingUpload(
    val messageId: String,
    val attachment: AndroidChatAttachment,
    val data: ByteArray,
)
