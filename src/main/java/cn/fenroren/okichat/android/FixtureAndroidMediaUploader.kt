/*
 * Pretends to upload media by ignoring the bytes and completing at once with a copy of the
 * attachment marked UPLOADED under a key built from the conversation and asset ids.
 */
package cn.fenroren.okichat.android

internal class FixtureAndroidMediaUploader : AndroidMediaUploading {
    override fun upload(
        conversationId: String,
        attachment: AndroidChatAttachment,
        data: ByteArray,
        deviceName: String,
        onComplete: (AndroidMediaUploadOutcome) -> Unit,
    ) {
        // For conversation "c1" and asset "a9", the key becomes "fixture/c1/a9".
        onComplete(
            AndroidMediaUploadOutcome.Uploaded(
                attachment.copy(
                    remoteObjectKey = "fixture/$conversationId/${attachment.assetId}",
                    uploadStatus = AndroidAttachmentUploadStatus.UPLOADED,
                ),
            ),
        )
    }
}
