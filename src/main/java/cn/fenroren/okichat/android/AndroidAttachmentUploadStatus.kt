package cn.fenroren.okichat.android

/**
 * wireValue is the serialized name, in the same casing as AndroidAttachmentKind's.
 */
enum class AndroidAttachmentUploadStatus(val wireValue: String) {
    LOCAL_ONLY("localOnly"),
    PENDING_UPLOAD("pendingUpload"),
    FAILED("failed"),
    UPLOADED("uploaded"),
}
