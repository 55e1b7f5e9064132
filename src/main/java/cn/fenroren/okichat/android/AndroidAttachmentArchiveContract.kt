/*
 * Turns a chat attachment into a locally stored copy, returning null when its bytes cannot be
 * loaded or persisted.
 */
package cn.fenroren.okichat.android

object AndroidAttachmentArchiveContract {
    fun archive(
        attachment: AndroidChatAttachment,
        fileStore: AndroidChatAttachmentFileStore,
    ): AndroidChatAttachment? {
        if (attachment.kind == AndroidAttachmentKind.AUDIO) return attachment
        // An attachment whose owned file already exists is returned unchanged, so nothing is
        // rewritten.
        if (fileStore.resolveOwned(attachment.localPath)?.isFile == true) return attachment
        val bytes = AndroidAttachmentDataResolver.load(fileStore, attachment) ?: return null
        // The size and hash are taken from the loaded bytes, so persist receives values that match
        // the stored file.
        val sized = attachment.copy(
            byteSize = bytes.size,
            sha256 = AndroidAttachmentDataResolver.sha256(bytes),
        )
        val localPath = fileStore.persist(sized, bytes) ?: return null
        return sized.copy(localPath = localPath)
    }
}
