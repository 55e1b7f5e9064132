/*
 * Uploads attachment bytes for a conversation and reports the outcome through a callback, not a
 * return value.
 */
package cn.fenroren.okichat.android

internal interface AndroidMediaUploading {
    fun upload(
        conversationId: String,
        attachment: AndroidChatAttachment,
        data: ByteArray,
        deviceName: String,
        onComplete: (AndroidMediaUploadOutcome) -> Unit
    )
}
