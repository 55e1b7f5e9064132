/*
 * Holds one locally stored chat message for a handover and turns it into a JSON object. Each
 * attachment reference is converted by its own toJson and collected into a JSON array.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class AndroidHandoverHistoryMessage(
    val localMessageId: String,
    val clientTurnId: String,
    val senderRole: String,
    val kind: String,
    val text: String,
    val occurredAt: String,
    val attachmentReferences: List<AndroidHandoverHistoryAttachment>,
) {
    /**
     * Each JSON key matches its property name, and the attachments keep their list order in the
     * array.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("localMessageId", localMessageId)
        .put("clientTurnId", clientTurnId)
        .put("senderRole", senderRole)
        .put("kind", kind)
        .put("text", text)
        .put("occurredAt", occurredAt)
        .put(
            "attachmentReferences",
            JSONArray(attachmentReferences.map(AndroidHandoverHistoryAttachment::toJson)),
        )
}
