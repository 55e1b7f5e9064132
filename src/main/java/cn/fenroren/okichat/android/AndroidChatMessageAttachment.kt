package cn.fenroren.okichat.android

/**
 * One attachment of one message, as a row hands it out when the person opens it.
 */
data class AndroidChatMessageAttachment(
    val message: AndroidChatMessage,
    val attachment: AndroidChatAttachment,
)
