/*
 * Converts lists of notebook items to and from a versioned JSON string. encode puts every item
 * under a schemaVersion field. decode rejects any other version, rebuilds each item, and requires
 * each one to belong to the expected profile. Optional fields are written only when non-null and
 * read back as null when absent. Enum fields round-trip through their wireValue strings.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONObject

internal object AndroidNotebookStoreCodec {
    /**
     * Written into every payload and compared exactly on decode, so changing it makes every
     * previously stored string fail to decode.
     */
    private const val SCHEMA_VERSION = 1

    fun encode(items: List<AndroidNotebookItem>): String =
        JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("items", JSONArray(items.map(::encodeItem)))
            .toString()

    fun decode(raw: String, expectedProfileId: String): List<AndroidNotebookItem> {
        val root = JSONObject(raw)
        // check throws IllegalStateException on a version mismatch, so callers see an exception
        // rather than an empty list.
        check(root.getInt("schemaVersion") == SCHEMA_VERSION)
        val items = root.getJSONArray("items")
        // One item with a different profileId fails the whole decode, and no partial list is
        // returned.
        return List(items.length()) { index ->
            decodeItem(items.getJSONObject(index)).also { item ->
                check(item.profileId == expectedProfileId)
            }
        }
    }

    private fun encodeItem(item: AndroidNotebookItem): JSONObject {
        val json = JSONObject()
            .put("id", item.id)
            .put("profileId", item.profileId)
            .put("kind", item.kind.wireValue)
            .put("title", item.title)
            .put("body", item.body)
            .put("source", item.source.wireValue)
            .put("createdAtEpochMillis", item.createdAtEpochMillis)
            .apply {
                // Null fields are left out rather than written as JSON null, which the has and
                // optString reads in decodeItem depend on.
                item.messageId?.let { put("messageId", it) }
                item.assetId?.let { put("assetId", it) }
                item.localPath?.let { put("localPath", it) }
                item.mimeType?.let { put("mimeType", it) }
                item.byteSize?.let { put("byteSize", it) }
                item.reminderAtEpochMillis?.let { put("reminderAtEpochMillis", it) }
                item.taskStatus?.let { put("taskStatus", it.wireValue) }
                item.reminderDeliveryMode?.let { put("reminderDeliveryMode", it.wireValue) }
                item.remoteId?.let { put("remoteId", it) }
                item.rawText?.let { put("rawText", it) }
                item.remoteUrl?.let { put("remoteUrl", it) }
                item.correctedAtEpochMillis?.let { put("correctedAtEpochMillis", it) }
            }
        return json
    }

    /**
     * An unknown kind, source, taskStatus or delivery-mode string makes first throw
     * NoSuchElementException, and a missing required key makes the get calls throw JSONException.
     * Blank optional strings come back as null, so a messageId stored as "" does not survive a
     * round trip.
     */
    private fun decodeItem(raw: JSONObject): AndroidNotebookItem =
        AndroidNotebookItem(
            id = raw.getString("id"),
            profileId = raw.getString("profileId"),
            kind = AndroidNotebookKind.entries.first { it.wireValue == raw.getString("kind") },
            title = raw.getString("title"),
            body = raw.getString("body"),
            source = AndroidNotebookSource.entries.first { it.wireValue == raw.getString("source") },
            createdAtEpochMillis = raw.getLong("createdAtEpochMillis"),
            messageId = raw.optString("messageId").takeIf { it.isNotBlank() },
            assetId = raw.optString("assetId").takeIf { it.isNotBlank() },
            localPath = raw.optString("localPath").takeIf { it.isNotBlank() },
            mimeType = raw.optString("mimeType").takeIf { it.isNotBlank() },
            byteSize = if (raw.has("byteSize")) raw.optInt("byteSize") else null,
            reminderAtEpochMillis = if (raw.has("reminderAtEpochMillis")) {
                // The has guard makes a missing key decode as null instead of optLong's default of
                // 0.
                raw.optLong("reminderAtEpochMillis")
            } else {
                null
            },
            taskStatus = raw.optString("taskStatus").takeIf { it.isNotBlank() }?.let { value ->
                AndroidNotebookTaskStatus.entries.first { it.wireValue == value }
            },
            reminderDeliveryMode = raw.optString("reminderDeliveryMode").takeIf { it.isNotBlank() }?.let { value ->
                AndroidReminderDeliveryMode.entries.first { it.wireValue == value }
            },
            remoteId = raw.optString("remoteId").takeIf { it.isNotBlank() },
            rawText = raw.optString("rawText").takeIf { it.isNotBlank() },
            remoteUrl = raw.optString("remoteUrl").takeIf { it.isNotBlank() },
            correctedAtEpochMillis = if (raw.has("correctedAtEpochMillis")) {
                raw.optLong("correctedAtEpochMillis")
            } else {
                null
            },
        )
}
