/*
 * Describes one attachment reference in handover history and turns it into a JSON object; the
 * checksum key is written only when the checksum is non-null.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AndroidHandoverHistoryAttachment(
    val localAttachmentId: String,
    val kind: String,
    val mimeType: String,
    val sizeBytes: Int,
    val checksumSha256: String?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("localAttachmentId", localAttachmentId)
        .put("kind", kind)
        .put("mimeType", mimeType)
        .put("sizeBytes", sizeBytes)
        .apply { checksumSha256?.let { put("checksumSha256", it) } }
}
