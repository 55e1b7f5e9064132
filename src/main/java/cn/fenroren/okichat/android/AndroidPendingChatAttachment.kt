/*
 * Couples an attachment's metadata with its raw byte content held in memory.
 */
package cn.fenroren.okichat.android

data class AndroidPendingChatAttachment(
    val attachment: AndroidChatAttachment,
    val data: ByteArray
)
