/*
 * Holds the metadata of one chat attachment, both local and remote, and turns it into the JSON
 * object sent to the chat API. toApiJson only reads the fields, and isUploadedReference works out
 * upload state from the status plus a remote location.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AndroidChatAttachment(
    val assetId: String,
    val kind: AndroidAttachmentKind,
    val mimeType: String,
    val byteSize: Int,
    val sha256: String,
    val width: Int? = null,
    val height: Int? = null,
    val durationSeconds: Double? = null,
    val localDisplayName: String? = null,
    val localPath: String? = null,
    val hasBeenListened: Boolean = false,
    val remoteObjectKey: String? = null,
    val remoteUrl: String? = null,
    val uploadStatus: AndroidAttachmentUploadStatus = AndroidAttachmentUploadStatus.LOCAL_ONLY,
    val source: String? = null,
    val title: String? = null,
    val pipeline: String? = null,
    val aiGenerated: Boolean? = null,
    val autoplayPolicy: String? = null,
    val jobId: String? = null,
    val audioKind: String? = null,
) {
    /**
     * True only when the status is UPLOADED and at least one remote location is non-blank; for
     * example, UPLOADED with remoteUrl "" and remoteObjectKey null gives false.
     */
    val isUploadedReference: Boolean
        get() = uploadStatus == AndroidAttachmentUploadStatus.UPLOADED &&
            (!remoteObjectKey.isNullOrBlank() || !remoteUrl.isNullOrBlank())

    fun toApiJson(): JSONObject {
        // The five required fields are always written, and uploadStatus is added below; some wire
        // keys differ in case from the property names (assetID, remoteURL, jobID).
        val json = JSONObject()
            .put("assetID", assetId)
            .put("kind", kind.wireValue)
            .put("mimeType", mimeType)
            .put("byteSize", byteSize)
            .put("sha256", sha256)
        // Null optionals are left out rather than written as JSON null; localDisplayName,
        // localPath and hasBeenListened are never sent.
        width?.let { json.put("width", it) }
        height?.let { json.put("height", it) }
        durationSeconds?.let { json.put("durationSeconds", it) }
        remoteObjectKey?.let { json.put("remoteObjectKey", it) }
        remoteUrl?.let { json.put("remoteURL", it) }
        json.put("uploadStatus", uploadStatus.wireValue)
        source?.let { json.put("source", it) }
        title?.let { json.put("title", it) }
        pipeline?.let { json.put("pipeline", it) }
        aiGenerated?.let { json.put("aiGenerated", it) }
        autoplayPolicy?.let { json.put("autoplayPolicy", it) }
        jobId?.let { json.put("jobID", it) }
        audioKind?.let { json.put("audioKind", it) }
        return json
    }
}
