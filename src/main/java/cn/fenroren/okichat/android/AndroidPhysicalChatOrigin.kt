/*
 * Describes an entity-archive message origin, builds its display labels, strips the
 * unknown-speaker prefix from user text, and round-trips through JSON.
 */
package cn.fenroren.okichat.android

import java.util.UUID
import org.json.JSONObject

data class AndroidPhysicalChatOrigin(
    val eventId: String,
    val source: String,
    val speaker: String,
    val sourceLabel: String,
    val completion: String,
) {
    /**
     * True only for a UUID event ID, source "entity", speaker "unknown" and one of three
     * completion states; completion "pending" gives false.
     */
    val isEntityArchive: Boolean
        get() = runCatching { UUID.fromString(eventId) }.isSuccess &&
            source == "entity" &&
            speaker == "unknown" &&
            completion in setOf("completed", "interrupted", "failed")

    /**
     * A blank or whitespace-only sourceLabel falls back to the bare base label.
     */
    val displayLabel: String
        get() = sourceLabel.trim().let { if (it.isEmpty()) "实体" else "实体 · $it" }

    val displayLine: String
        get() = displayLabel + when (completion) {
            "interrupted" -> " · 已中断"
            "failed" -> " · 未完成"
            else -> ""
        }

    /**
     * Only user text of an entity archive loses the prefix; other text passes through unchanged.
     */
    fun canonicalText(text: String, isUser: Boolean): String =
        if (isEntityArchive && isUser && text.startsWith("【实体端未知说话者】")) {
            text.removePrefix("【实体端未知说话者】")
        } else text

    fun toJson(): JSONObject = JSONObject()
        .put("eventId", eventId)
        .put("source", source)
        .put("speaker", speaker)
        .put("sourceLabel", sourceLabel)
        .put("completion", completion)

    companion object {
        // Trims each field and returns null unless the result is an entity archive; missing keys
        // become empty strings, which fail the UUID check.
        fun fromJson(obj: JSONObject?): AndroidPhysicalChatOrigin? {
            if (obj == null) return null
            return AndroidPhysicalChatOrigin(
                eventId = obj.optString("eventId").trim(),
                source = obj.optString("source").trim(),
                speaker = obj.optString("speaker").trim(),
                sourceLabel = obj.optString("sourceLabel").trim(),
                completion = obj.optString("completion").trim(),
            ).takeIf { it.isEntityArchive }
        }
    }
}
