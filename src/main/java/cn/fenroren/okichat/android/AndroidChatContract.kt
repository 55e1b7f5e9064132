/*
 * Builds the JSON request body for a chat turn and turns the server's JSON reply back into a chat
 * message, plus any capability actions and rest state. requestJson trims history, merges the
 * capability lists and optionally attaches creation and turn context before serializing.
 * parseResponseEnvelope checks the API version, reads the message, and collects capability actions
 * from an actions array and from a state-sync object or array. It backfills card fields from a
 * root-level card. Malformed input in every parser becomes null rather than an exception.
 * Timestamps go out and come back as floating seconds shifted by one shared offset, so messageJson
 * and parseTimestamp invert each other.
 */
package cn.fenroren.okichat.android

import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AndroidChatContract {
    const val PRODUCTION_ENDPOINT = "https://api.chat-service.example/v1/chat"
    /**
     * Written into every request and compared exactly in parseResponseEnvelope; a reply carrying
     * any other value is dropped as null.
     */
    const val API_VERSION = "2026-05-09.chat.v1"

    internal fun requestJson(
        text: String,
        messages: List<AndroidChatMessage>,
        profile: AndroidChatProfile,
        clientMessageId: String,
        inputAttachments: List<AndroidChatAttachment> = emptyList(),
        runtimeMode: String = "server_authoritative",
        creationContext: AndroidCreationRequestContext? = null,
        enabledCapabilities: Set<String>? = null,
        nowEpochMillis: Long = System.currentTimeMillis(),
        clientTurnContext: AndroidClientTurnContext? = null,
        mergedClientMessageIds: List<String> = emptyList(),
    ): String {
        // Callers must pass only uploaded references; anything else throws
        // IllegalArgumentException before any JSON is built.
        require(inputAttachments.all { it.isUploadedReference })
        // When earlier client messages were merged into this turn, those ids are filtered out of
        // the history by the reply-integrity helper, so the server does not see them twice.
        val historyBase =
            if (mergedClientMessageIds.isNotEmpty()) {
                AndroidChatReplyIntegrity.filterHistoryExcludingMergedIds(
                    messages,
                    mergedClientMessageIds,
                    clientMessageId,
                )
            } else {
                messages
            }
        // Messages with a physicalOrigin are dropped first, then visibility is decided at
        // nowEpochMillis, and only the last 30 survivors are sent.
        val history =
            JSONArray(
                AndroidScheduledReminderMessageContract
                    .visibleMessages(historyBase.filter { it.physicalOrigin == null }, nowEpochMillis)
                    .takeLast(30)
                    .map { messageJson(it) },
            )
        // Router-derived capabilities come first and keep their order; enabled ones are appended
        // only if non-blank and new. For example, router ["a"] plus enabled {"a", " ", "b"} gives
        // ["a", "b"].
        val capabilities =
            buildList {
                addAll(AndroidTextLifeCapabilityRouter.capabilities(text))
                enabledCapabilities.orEmpty().forEach { capability ->
                    if (capability.isNotBlank() && !contains(capability)) add(capability)
                }
            }
        // clientMessageID is upper-cased with Locale.ROOT so it matches the upper-cased history
        // ids from messageJson. The input is the trimmed text behind a fixed label line.
        return JSONObject()
            .put("apiVersion", API_VERSION)
            .put("conversationID", profile.conversationId)
            .put("clientMessageID", clientMessageId.uppercase(Locale.ROOT))
            .put("profile_id", profile.profileId)
            .put("input", "【用户原话】\n${text.trim()}")
            .put("inputAttachments", JSONArray(inputAttachments.map { it.toApiJson() }))
            .put("history", history)
            .put("locale", "zh-Hans")
            .put("timezone", TimeZone.getDefault().id)
            .put("capabilities", JSONArray(capabilities))
            .put("runtime_mode", runtimeMode)
            .put("persona_context", profile.personaContext)
            .apply {
                // For example, [" ab ", "AB", ""] becomes ["AB"]. When nothing is left, the key is
                // omitted entirely rather than sent as an empty array.
                mergedClientMessageIds.map(String::trim).map(String::uppercase)
                    .filter(String::isNotEmpty)
                    .distinct()
                    .takeIf(List<String>::isNotEmpty)
                    ?.let { put("merged_client_message_ids", JSONArray(it)) }
                // Order matters here: a non-blank creationContext.activeCapability, put next,
                // overwrites this active_capability_id because JSONObject.put replaces existing
                // keys.
                clientTurnContext?.activeCapsuleId?.trim()?.takeIf(String::isNotEmpty)
                    ?.let { put("active_capability_id", it) }
                creationContext?.activeCapability?.takeIf(String::isNotBlank)?.let {
                    put("active_capability", it)
                    put("active_capability_id", it)
                }
                // Each creation field is copied as a string pair. An empty map adds no
                // creation_fields key at all.
                creationContext?.fields?.takeIf(Map<String, String>::isNotEmpty)?.let { fields ->
                    val json = JSONObject()
                    fields.forEach(json::put)
                    put("creation_fields", json)
                }
                // A creation session is sent only if it names a capability or has a positive
                // activationEpoch. A blank capability with epoch 0 is left out.
                creationContext?.control
                    ?.takeIf { !it.capability.isNullOrBlank() || it.activationEpoch > 0L }
                    ?.let { put("creation_session", it.toJson()) }
                clientTurnContext?.let { put("client_turn_context", it.toJson()) }
            }
            .toString()
    }

    /**
     * Keeps only the message from the envelope, so actions and rest state are discarded. The
     * result is null whenever the envelope fails to parse.
     */
    fun parseResponse(jsonText: String): AndroidChatMessage? =
        parseResponseEnvelope(jsonText)?.message

    /**
     * Everything runs inside runCatching. Invalid JSON, a missing "message" object or a malformed
     * UUID all throw and end as null, like the explicit early returns.
     */
    internal fun parseResponseEnvelope(jsonText: String): AndroidChatResponseEnvelope? = runCatching {
        val root = JSONObject(jsonText)
        if (root.optString("apiVersion") != API_VERSION) return null
        val raw = root.getJSONObject("message")
        // Only "oki" and "system" senders are accepted; a reply whose sender is anything else,
        // including missing, is rejected.
        val sender = when (raw.optString("sender")) {
            "oki" -> AndroidChatSender.OKI
            "system" -> AndroidChatSender.SYSTEM
            else -> return null
        }
        val text =
            raw.optString("text").trim()
        val attachments = parseAttachments(raw.optJSONArray("attachments") ?: JSONArray())
        // A message must have non-blank text or at least one attachment that parsed.
        if (text.isEmpty() && attachments.isEmpty()) return null
        val idText = raw.optString("id").takeIf(String::isNotBlank) ?: return null
        // UUID.fromString throws on malformed ids, which yields null. toString re-emits the id in
        // canonical lowercase form.
        val id = UUID.fromString(idText).toString()

        // The camelCase key wins when both are present; a missing array means no actions.
        val rawActions = root.optJSONArray("capabilityActions") ?: root.optJSONArray("capability_actions") ?: JSONArray()
        val rawStateSyncActions = mutableListOf<AndroidServerCapabilityAction>()

        // capability_state_sync may arrive as a single object or as an array, and each shape is
        // handled by its own block. A copy is parsed so the default "type" is added without
        // mutating the received JSON.
        val capsuleGroup = root.optJSONObject("capability_state_sync") ?: root.optJSONObject("capabilityStateSync")
        if (capsuleGroup != null) {
            val copy = JSONObject(capsuleGroup.toString())
            if (!copy.has("type")) copy.put("type", "capability_state_sync")
            parseCapabilityAction(copy)?.let { rawStateSyncActions.add(it) }
        }

        val capsuleArray = root.optJSONArray("capability_state_sync") ?: root.optJSONArray("capabilityStateSync")
        if (capsuleArray != null) {
            for (i in 0 until capsuleArray.length()) {
                // Non-object entries are skipped, and entries that parseCapabilityAction rejects
                // are dropped too.
                val obj = capsuleArray.optJSONObject(i) ?: continue
                val copy = JSONObject(obj.toString())
                if (!copy.has("type")) copy.put("type", "capability_state_sync")
                parseCapabilityAction(copy)?.let { rawStateSyncActions.add(it) }
            }
        }

        // 消息根节点上的 Little World 卡片，作为各动作缺失卡片字段时的备用来源
        val card = root.optJSONObject("universalSkillCard") ?: root.optJSONObject("universal_skill_card")
        // The root card's values are trimmed and blank ones treated as absent; camelCase keys are
        // tried before snake_case ones.
        val record = card?.optString("recordId")?.trim()?.takeIf(String::isNotEmpty) ?: card?.optString("record_id")?.trim()?.takeIf(String::isNotEmpty)
        val badge = card?.optString("badge")?.trim()?.takeIf(String::isNotEmpty)
        val icon = card?.optString("icon")?.trim()?.takeIf(String::isNotEmpty)
        val accent = card?.optString("accentHex")?.trim()?.takeIf(String::isNotEmpty) ?: card?.optString("accent_hex")?.trim()?.takeIf(String::isNotEmpty)
        val cardLines = parseStringList(card?.optJSONArray("summaryLines") ?: card?.optJSONArray("summary_lines"))

        val message =
            AndroidChatMessage(
                id = id,
                text = text,
                sender = sender,
                timestampEpochMillis = parseTimestamp(raw.opt("timestamp")),
                attachments = attachments,
            )

        // 逐个解析 actions 数组，Little World 卡片动作缺失的字段由根节点卡片补齐
        val extractedActions = mutableListOf<AndroidServerCapabilityAction>()
        // Entries that are not objects or have no type yield null and are skipped without failing
        // the whole envelope.
        for (index in 0 until rawActions.length()) {
            var parsed = rawActions.optJSONObject(index)?.let(::parseCapabilityAction)
            // Backfill applies only to actions flagged isLittleWorldCardAction, and only when a
            // root card exists. Values already on the action win, and root summary lines are used
            // only if the action's list is empty.
            if (parsed != null && parsed.isLittleWorldCardAction) {
                if (card != null) {
                    // 高优先级回填：1. action内有则用 2. 同级card有则用
                    parsed = parsed.copy(
                        recordId = parsed.recordId ?: record,
                        badge = parsed.badge ?: badge,
                        icon = parsed.icon ?: icon,
                        accentHex = parsed.accentHex ?: accent,
                        summaryLines = parsed.summaryLines.ifEmpty { cardLines },
                    )
                }
            }
            parsed?.let(extractedActions::add)
        }

        // Ordinary actions always precede state-sync actions in the result.
        val capabilityActions = extractedActions + rawStateSyncActions
        // serverMessageID is trimmed and becomes null when blank. recallPending defaults to false.
        AndroidChatResponseEnvelope(
            message = message,
            capabilityActions = capabilityActions,
            serverMessageId = root.optString("serverMessageID").trim().takeIf(String::isNotEmpty),
            recallPending = root.optBoolean("recallPending", false),
            restState = AndroidServerRestState.parse(
                root.optJSONObject("restState") ?: root.optJSONObject("rest_state"),
            ),
        )
    }.getOrNull()

    /**
     * Returns null instead of throwing. A missing assetID, mimeType or sha256 makes getString
     * throw, and a failed check does the same; both are swallowed by runCatching.
     */
    internal fun parseAttachment(raw: JSONObject): AndroidChatAttachment? = runCatching {
        // Both "file" and "longText" map to LONG_TEXT, and unknown kinds reject the attachment.
        val kind =
            when (raw.getString("kind")) {
                "image" -> AndroidAttachmentKind.IMAGE
                "audio" -> AndroidAttachmentKind.AUDIO
                "file" -> AndroidAttachmentKind.LONG_TEXT
                "longText" -> AndroidAttachmentKind.LONG_TEXT
                else -> return null
            }
        // uploadStatus must equal one entry's wireValue exactly; a missing or unknown status
        // rejects the attachment.
        val uploadStatus =
            AndroidAttachmentUploadStatus.entries.firstOrNull {
                it.wireValue == raw.optString("uploadStatus")
            } ?: return null
        val assetId = raw.getString("assetID").trim()
        val mimeType = raw.getString("mimeType").trim()
        val sha256 = raw.getString("sha256").trim().lowercase(Locale.ROOT)
        val remoteUrl = raw.optString("remoteURL").trim().takeIf(String::isNotEmpty)
        val remoteObjectKey = raw.optString("remoteObjectKey").trim().takeIf(String::isNotEmpty)
        check(assetId.isNotEmpty() && mimeType.isNotEmpty())
        // An attachment marked UPLOADED must carry a remote URL or an object key; other statuses
        // may have neither.
        check(uploadStatus != AndroidAttachmentUploadStatus.UPLOADED || remoteUrl != null || remoteObjectKey != null)
        AndroidChatAttachment(
            assetId = assetId,
            kind = kind,
            mimeType = mimeType,
            byteSize = raw.optInt("byteSize", 0).coerceAtLeast(0),
            sha256 = sha256.takeIf { Regex("[a-f0-9]{64}").matches(it) } ?: "0".repeat(64),
            width = raw.optInt("width").takeIf { raw.has("width") && it > 0 },
            height = raw.optInt("height").takeIf { raw.has("height") && it > 0 },
            durationSeconds = raw.optDouble("durationSeconds").takeIf {
                // optDouble yields NaN for a missing key, hence the finiteness test. Unlike action
                // durations, zero seconds is allowed here.
                raw.has("durationSeconds") && it.isFinite() && it >= 0
            },
            remoteUrl = remoteUrl,
            remoteObjectKey = remoteObjectKey,
            uploadStatus = uploadStatus,
            source = raw.optString("source").trim().takeIf(String::isNotEmpty),
            title = raw.optString("title").trim().takeIf(String::isNotEmpty),
            pipeline = raw.optString("pipeline").trim().takeIf(String::isNotEmpty),
            aiGenerated = when {
                // The camelCase key takes precedence. When neither key exists the flag stays null
                // rather than false.
                raw.has("aiGenerated") -> raw.optBoolean("aiGenerated")
                raw.has("ai_generated") -> raw.optBoolean("ai_generated")
                else -> null
            },
            autoplayPolicy = raw.optString("autoplayPolicy").ifEmpty { raw.optString("autoplay_policy") }.trim().takeIf(String::isNotEmpty),
            jobId = raw.optString("jobID").ifEmpty { raw.optString("job_id") }.trim().takeIf(String::isNotEmpty),
            audioKind = raw.optString("audioKind").ifEmpty { raw.optString("audio_kind") }.trim().takeIf(String::isNotEmpty),
        )
    }.getOrNull()

    /**
     * Invalid attachments are silently omitted, so the list can be shorter than the JSON array.
     */
    private fun parseAttachments(raw: JSONArray): List<AndroidChatAttachment> =
        buildList {
            for (index in 0 until raw.length()) {
                raw.optJSONObject(index)?.let(::parseAttachment)?.let(::add)
            }
        }

    /**
     * A null array gives an empty list. Entries are trimmed and blank ones dropped.
     */
    private fun parseStringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val list = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val s = arr.optString(i).trim()
            if (s.isNotEmpty()) list.add(s)
        }
        return list
    }

    /**
     * 解析服务器下发的能力动作，兼容 camelCase 与 snake_case 两种字段命名。
     */
    internal fun parseCapabilityAction(raw: JSONObject): AndroidServerCapabilityAction? {
        // An action needs a non-blank type; without one the whole action is discarded.
        val type = raw.optString("type").trim()
        if (type.isEmpty()) return null

        val card = raw.optJSONObject("universalSkillCard") ?: raw.optJSONObject("universal_skill_card")
        // Lookup order is action snake_case, action camelCase, card camelCase, then card
        // snake_case; the first array found is used even if its entries end up empty.
        val summaryLines = parseStringList(
            raw.optJSONArray("summary_lines")
                ?: raw.optJSONArray("summaryLines")
                ?: card?.optJSONArray("summaryLines")
                ?: card?.optJSONArray("summary_lines")
        )

        // Most fields are read only under their snake_case key, and textOrNull maps missing or
        // whitespace-only values to null.
        val actionId = raw.textOrNull("action_id")
        val title = raw.textOrNull("title")
        val atText = raw.textOrNull("at_text")
        val mode = raw.textOrNull("mode")
        val kind = raw.textOrNull("kind")
        // Only a present, positive value counts; a missing key or 0 becomes null.
        val resolveAt = raw.optLong("resolve_at").takeIf { raw.has("resolve_at") && it > 0L }
        val scene = raw.textOrNull("scene")
        val prompt = raw.textOrNull("prompt")
        val instruction = raw.textOrNull("instruction")
        val generationMode = raw.textOrNull("generation_mode")
        val referenceAssetId = raw.textOrNull("reference_asset_id")
        val referenceRemoteUrl = raw.textOrNull("reference_remote_url")
        val referenceSource = raw.textOrNull("reference_source")
        val referenceSha256 = raw.textOrNull("reference_sha256")
        val referenceMimeType = raw.textOrNull("reference_mime_type")
        val referenceCallSessionId = raw.textOrNull("reference_call_session_id")
        // Unlike resolve_at, zero is a valid generation; only missing or negative values are
        // dropped.
        val referenceCameraGeneration = raw.optLong("reference_camera_generation")
            .takeIf { raw.has("reference_camera_generation") && it >= 0L }
        val subjectLabel = raw.textOrNull("subject_label")
        val visualOperationId = raw.textOrNull("visual_operation_id")
        val pipeline = raw.textOrNull("pipeline")
        val brief = raw.textOrNull("brief")
        // Must be present, finite and strictly positive, so 0.0 becomes null.
        val durationSeconds = raw.optDouble("duration_seconds")
            .takeIf { raw.has("duration_seconds") && it.isFinite() && it > 0.0 }
        val okiGender = raw.textOrNull("oki_gender")
        val ttsAutoplayPolicy = raw.textOrNull("autoplay_policy")
        // Kept tri-state: absent stays null, distinct from false.
        val requirementsConfirmed = if (raw.has("requirements_confirmed")) raw.optBoolean("requirements_confirmed") else null
        val jobId = raw.textOrNull("job_id")
        val assetId = raw.textOrNull("asset_id")
        // The first non-blank of four keys is used, snake_case item_id first.
        val itemId = raw.textOrNull("item_id")
            ?: raw.textOrNull("itemID")
            ?: raw.textOrNull("capability_id")
            ?: raw.textOrNull("capabilityId")
        val route = raw.textOrNull("route")
        // Explicit JSON nulls are skipped so a later spelling can still supply the value; if no
        // key has a non-null value, enabled is null.
        val enabled = when {
            raw.has("enabled") && !raw.isNull("enabled") -> raw.optBoolean("enabled")
            raw.has("is_enabled") && !raw.isNull("is_enabled") -> raw.optBoolean("is_enabled")
            raw.has("isEnabled") && !raw.isNull("isEnabled") -> raw.optBoolean("isEnabled")
            else -> null
        }
        val enabledCapabilityIds = parseStringList(
            raw.optJSONArray("enabled_capability_ids") ?: raw.optJSONArray("enabledCapabilityIds")
        )

        // 卡片字段：优先取动作本身，其次取 Card 对象
        val recordId = raw.cardTextOrNull(card, "record_id", "recordId")
        val badge = raw.cardTextOrNull(card, "badge")
        val icon = raw.cardTextOrNull(card, "icon")
        val accentHex = raw.cardTextOrNull(card, "accent_hex", "accentHex")

        return AndroidServerCapabilityAction(
            actionId = actionId,
            type = type,
            title = title,
            atText = atText,
            mode = mode,
            kind = kind,
            resolveAtEpochSeconds = resolveAt,
            scene = scene,
            prompt = prompt,
            instruction = instruction,
            generationMode = generationMode,
            referenceAssetId = referenceAssetId,
            referenceRemoteUrl = referenceRemoteUrl,
            referenceSource = referenceSource,
            referenceSha256 = referenceSha256,
            referenceMimeType = referenceMimeType,
            referenceCallSessionId = referenceCallSessionId,
            referenceCameraGeneration = referenceCameraGeneration,
            subjectLabel = subjectLabel,
            visualOperationId = visualOperationId,
            pipeline = pipeline,
            brief = brief,
            durationSeconds = durationSeconds,
            okiGender = okiGender,
            autoplayPolicy = ttsAutoplayPolicy,
            requirementsConfirmed = requirementsConfirmed,
            jobId = jobId,
            assetId = assetId,
            itemId = itemId,
            route = route,
            enabled = enabled,
            enabledCapabilityIds = enabledCapabilityIds,
            recordId = recordId,
            badge = badge,
            icon = icon,
            accentHex = accentHex,
            summaryLines = summaryLines
        )
    }

    /**
     * Trims the value and returns null for missing or blank keys.
     */
    private fun JSONObject.textOrNull(key: String): String? =
        optString(key).trim().takeIf(String::isNotEmpty)

    /**
     * Keys are tried in the order given, and for each key the action comes before the card. For
     * ("record_id", "recordId") that means action record_id, card record_id, action recordId, then
     * card recordId.
     */
    private fun JSONObject.cardTextOrNull(card: JSONObject?, vararg keys: String): String? {
        for (key in keys) {
            textOrNull(key)?.let { return it }
            card?.optString(key)?.trim()?.takeIf(String::isNotEmpty)?.let { return it }
        }
        return null
    }

    /**
     * History ids are upper-cased like clientMessageID, and every entry is sent as type "text".
     * Only uploaded attachments are included, so local-only ones are dropped here instead of
     * failing the request.
     */
    private fun messageJson(message: AndroidChatMessage): JSONObject =
        JSONObject()
            .put("id", message.id.uppercase(Locale.ROOT))
            .put("sender", message.sender.wireValue)
            .put("type", "text")
            .put("text", message.text)
            .put("timestamp", message.timestampEpochMillis / 1000.0 - APPLE_REFERENCE_DATE_OFFSET_SECONDS)
            .put("attachments", JSONArray(message.attachments.filter { it.isUploadedReference }.map { it.toApiJson() }))

    /**
     * Reverses messageJson for numbers: 1.5 becomes (1.5 + 978,307,200) × 1000 = 978,307,201,500
     * ms. Strings are normalized and parsed as ISO-8601, first as an Instant and then with an
     * offset. Unparseable strings, null or missing values, and other types all fall back to the
     * current time.
     */
    private fun parseTimestamp(value: Any?): Long {
        val number =
            when (value) {
                is Number -> value.toDouble()
                is String -> {
                    val normalized = AndroidPhysicalDataStore.normalizePgIso8601(value)
                    return runCatching { Instant.parse(normalized).toEpochMilli() }.getOrNull()
                        ?: runCatching {
                            OffsetDateTime.parse(normalized).toInstant().toEpochMilli()
                        }.getOrNull()
                        ?: System.currentTimeMillis()
                }

                else -> return System.currentTimeMillis()
            }
        return ((number + APPLE_REFERENCE_DATE_OFFSET_SECONDS) * 1000).toLong()
    }

    /**
     * Used in both directions, so changing it alters outgoing and incoming timestamps together.
     */
    private const val APPLE_REFERENCE_DATE_OFFSET_SECONDS = 978_307_200.0
}
