/*
 * Converts the chat history between a list of AndroidChatMessage and a JSON array string for
 * storage. encode writes one object per message and adds optional keys only when their values are
 * present. decode reads the same keys back and skips any entry it cannot map to a known sender. It
 * also restores defaults: absent optional strings become null, and a lyrics review falls back to
 * EDITABLE. A user message with a fixed legacy prefix gets a synthesized physical origin.
 * parseAttachments applies the same skip-on-unknown rule to attachment kind and upload status.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal object AndroidChatStoreCodec {
    /**
     * Messages are serialized in list order. The key names here must match the ones decode reads,
     * so a change to one needs the same change to the other.
     */
    fun encode(messages: List<AndroidChatMessage>): String {
        val array = JSONArray()
        messages.forEach { message ->
            array.put(
                JSONObject()
                    .put("id", message.id)
                    .put("text", message.text)
                    .put("sender", message.sender.wireValue)
                    .put("timestamp_epoch_ms", message.timestampEpochMillis)
                    .apply {
                        // Null values are left out instead of being written as JSON null, and
                        // decode treats the missing keys as absent.
                        message.source?.let { put("source", it) }
                        (message.physicalOrigin?.takeIf { it.isEntityArchive })?.let { put("physical_origin", it.toJson()) }
                        message.visibleAfterEpochMillis?.let { put("visible_after_epoch_ms", it) }
                        message.reminderTaskId?.let { put("reminder_task_id", it) }
                        message.lyricsReview?.let { payload ->
                            put(
                                "lyrics_review",
                                JSONObject()
                                    .put("draftText", payload.draftText)
                                    .put("theme", payload.theme)
                                    .put("userEdited", payload.userEdited)
                                    .put("confirmationState", payload.confirmationState.wireValue)
                                    .apply {
                                        payload.gender?.let { put("gender", it) }
                                        payload.acceptedActionId?.let { put("acceptedActionID", it) }
                                        payload.failureMessage?.let { put("failureMessage", it) }
                                        payload.confirmedAtEpochMillis?.let { put("confirmedAtEpochMs", it) }
                                    },
                            )
                        }
                        // Each attachment starts from its API JSON and gains the local-only fields
                        // localDisplayName, localPath and hasBeenListened, which parseAttachments
                        // reads back.
                        put(
                            "attachments",
                            JSONArray(
                                message.attachments.map { attachment ->
                                    attachment.toApiJson()
                                        .apply {
                                            attachment.localDisplayName?.let { put("localDisplayName", it) }
                                            attachment.localPath?.let { put("localPath", it) }
                                            put("hasBeenListened", attachment.hasBeenListened)
                                        }
                                },
                            ),
                        )
                    },
            )
        }
        return array.toString()
    }

    /**
     * The JSONArray constructor throws if raw is not a JSON array, so the whole call fails on
     * malformed input, while bad individual items are only skipped.
     */
    fun decode(raw: String): List<AndroidChatMessage> {
        val array = JSONArray(raw)
        return buildList {
            for (index in 0 until array.length()) {
                // Non-object entries are skipped, as is any entry whose sender string matches no
                // AndroidChatSender wireValue.
                val item = array.optJSONObject(index) ?: continue
                val sender =
                    AndroidChatSender.entries.firstOrNull { it.wireValue == item.optString("sender") } ?: continue
                val lyricsReviewJson = item.optJSONObject("lyrics_review")
                val lyricsReview =
                    lyricsReviewJson?.let { reviewJson ->
                        val draftText = reviewJson.optString("draftText")
                        // A review with a blank draftText is discarded on decode, even though
                        // encode writes draftText unconditionally.
                        if (draftText.isBlank()) {
                            null
                        } else {
                            AndroidLyricsReviewPayload(
                                draftText = draftText,
                                theme = reviewJson.optString("theme"),
                                gender = reviewJson.optString("gender").ifBlank { null },
                                userEdited = reviewJson.optBoolean("userEdited", false),
                                confirmationState =
                                    AndroidLyricsConfirmationState.entries.firstOrNull {
                                        it.wireValue == reviewJson.optString("confirmationState")
                                    } ?: AndroidLyricsConfirmationState.EDITABLE,
                                acceptedActionId = reviewJson.optString("acceptedActionID").ifBlank { null },
                                failureMessage = reviewJson.optString("failureMessage").ifBlank { null },
                                confirmedAtEpochMillis =
                                    reviewJson.optLong("confirmedAtEpochMs").takeIf {
                                        // optLong returns 0 for a missing key, so the has() check
                                        // and the positive test are both needed to yield null; a
                                        // stored 0 also decodes as null.
                                        reviewJson.has("confirmedAtEpochMs") && it > 0L
                                    },
                            )
                        }
                    }
                // The origin may be stored under either physical_origin or physicalOrigin. The
                // legacy fallback is tried only when fromJson yields null, and only for USER
                // messages whose text starts with the fixed marker.
                val rawText = item.optString("text")
                // Legacy user messages from the entity side carry only a text marker; derive a stable origin from the id.
                val physicalOrigin = AndroidPhysicalChatOrigin.fromJson(
                    item.optJSONObject("physical_origin") ?: item.optJSONObject("physicalOrigin"),
                ) ?: if (sender == AndroidChatSender.USER && rawText.startsWith("【实体端未知说话者】")) {
                    // nameUUIDFromBytes builds a name-based UUID, so the same stored id yields the
                    // same origin id on every decode.
                    val id = UUID.nameUUIDFromBytes(
                        "entity-legacy:${item.optString("id")}".toByteArray(),
                    ).toString()
                    AndroidPhysicalChatOrigin(id, "entity", "unknown", "", "completed")
                } else {
                    null
                }
                // When an origin exists, the displayed text goes through its canonicalText, with a
                // flag saying whether the sender is USER. Otherwise the stored text is kept
                // unchanged.
                val text = physicalOrigin?.canonicalText(rawText, sender == AndroidChatSender.USER) ?: rawText
                // A missing timestamp decodes as 0. visibleAfterEpochMillis follows the
                // confirmedAtEpochMs rule: if it is absent or not positive, it becomes null.
                add(
                    AndroidChatMessage(
                        id = item.optString("id"),
                        text = text,
                        sender = sender,
                        timestampEpochMillis = item.optLong("timestamp_epoch_ms"),
                        attachments = parseAttachments(item.optJSONArray("attachments") ?: JSONArray()),
                        source = item.optString("source").ifBlank { null },
                        visibleAfterEpochMillis = item.optLong("visible_after_epoch_ms").takeIf { item.has("visible_after_epoch_ms") && it > 0L },
                        reminderTaskId = item.optString("reminder_task_id").ifBlank { null },
                        lyricsReview = lyricsReview,
                        physicalOrigin = physicalOrigin,
                    ),
                )
            }
        }
    }

    /**
     * Attachments are built in array order. An entry is dropped if it is not an object, or if its
     * kind or uploadStatus matches no known wireValue.
     */
    private fun parseAttachments(array: JSONArray): List<AndroidChatAttachment> =
        buildList {
            for (index in 0 until array.length()) {
                val payload = array.optJSONObject(index) ?: continue
                val kind =
                    AndroidAttachmentKind.entries.firstOrNull { it.wireValue == payload.optString("kind") } ?: continue
                val status =
                    AndroidAttachmentUploadStatus.entries.firstOrNull {
                        it.wireValue == payload.optString("uploadStatus")
                    } ?: continue
                // width, height, durationSeconds and aiGenerated stay null when their key is
                // absent, while byteSize decodes to 0. Keys are matched exactly as spelled, such
                // as assetID, remoteURL and jobID.
                add(
                    AndroidChatAttachment(
                        assetId = payload.optString("assetID"),
                        kind = kind,
                        mimeType = payload.optString("mimeType"),
                        byteSize = payload.optInt("byteSize"),
                        sha256 = payload.optString("sha256"),
                        width = payload.optInt("width").takeIf { payload.has("width") },
                        height = payload.optInt("height").takeIf { payload.has("height") },
                        durationSeconds = payload.optDouble("durationSeconds").takeIf { payload.has("durationSeconds") },
                        localDisplayName = payload.optString("localDisplayName").ifBlank { null },
                        localPath = payload.optString("localPath").ifBlank { null },
                        hasBeenListened = payload.optBoolean("hasBeenListened", false),
                        remoteObjectKey = payload.optString("remoteObjectKey").ifBlank { null },
                        remoteUrl = payload.optString("remoteURL").ifBlank { null },
                        uploadStatus = status,
                        source = payload.optString("source").ifBlank { null },
                        title = payload.optString("title").ifBlank { null },
                        pipeline = payload.optString("pipeline").ifBlank { null },
                        aiGenerated = payload.takeIf { it.has("aiGenerated") }?.optBoolean("aiGenerated"),
                        autoplayPolicy = payload.optString("autoplayPolicy").ifBlank { null },
                        jobId = payload.optString("jobID").ifBlank { null },
                        audioKind = payload.optString("audioKind").ifBlank { null },
                    ),
                )
            }
        }
}
