/*
 * Pairs a chat attachment with the label of its sender.
 */
package cn.fenroren.okichat.android

data class AndroidImageGalleryItem(
    val attachment: AndroidChatAttachment,
    val senderLabel: String
)
