/*
 * Holds the display data for one skill card and builds it from a JSON object. Parsing drops blank
 * summary lines and quick replies that lack a label or send text, and fills defaults for scalar
 * fields. Optional text fields that are blank or absent become null.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONObject

data class AndroidUniversalSkillCardModel(
    val packageId: String,
    val releaseId: String? = null,
    val version: String? = null,
    val entryRoute: String,
    val title: String,
    val badge: String,
    val icon: String = "sparkles",
    val accentHex: String = "#FF8A00",
    val summaryLines: List<String>,
    val quickReplies: List<AndroidQuickReplyAction> = emptyList(),
    val recordId: String? = null,
    val updatedAt: String? = null,
) {
    /**
     * Combines package, route, and record id, falling back to the title. For example, packageId
     * "p", entryRoute "/a", no recordId and title "T" give "p:/a:T". Cards without a record id
     * that share package, route and title therefore get the same id.
     */
    val id: String
        get() = "$packageId:$entryRoute:${recordId ?: title}"

    companion object {
        fun fromJson(obj: JSONObject): AndroidUniversalSkillCardModel {
            // A missing array counts as empty, so a card may end up with no summary lines.
            val lines = obj.optJSONArray("summaryLines") ?: JSONArray()
            val summaries = mutableListOf<String>()
            for (index in 0 until lines.length()) {
                val line = lines.optString(index)
                if (line.isNotBlank()) summaries.add(line)
            }
            val actions = obj.optJSONArray("quickReplies") ?: JSONArray()
            val quickReplies = mutableListOf<AndroidQuickReplyAction>()
            for (index in 0 until actions.length()) {
                // Entries that are not objects are skipped.
                val item = actions.optJSONObject(index) ?: continue
                val label = item.optString("label").trim()
                val sendText = item.optString("sendText").trim()
                // Both values are checked after trimming, and an entry missing either one is
                // dropped silently.
                if (label.isNotEmpty() && sendText.isNotEmpty()) {
                    quickReplies.add(AndroidQuickReplyAction(label, sendText))
                }
            }
            return AndroidUniversalSkillCardModel(
                packageId = obj.optString("packageId", "com.oki.world-hall"),
                releaseId = obj.optString("releaseId").ifBlank { null },
                version = obj.optString("version").ifBlank { null },
                entryRoute = obj.optString("entryRoute", "/"),
                title = obj.optString("title", "能力卡片"),
                badge = obj.optString("badge", "能力结果"),
                icon = obj.optString("icon", "sparkles"),
                accentHex = obj.optString("accentHex", "#FF8A00"),
                summaryLines = summaries,
                quickReplies = quickReplies,
                recordId = obj.optString("recordId").ifBlank { null },
                updatedAt = obj.optString("updatedAt").ifBlank { null },
            )
        }
    }
}
