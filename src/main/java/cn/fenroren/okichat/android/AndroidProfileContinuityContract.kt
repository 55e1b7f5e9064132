/*
 * Reads and writes the "continuity" block stored under "profileSettings" in a restore snapshot's
 * raw JSON. The restored* readers wrap their parsing in runCatching, so malformed data gives null
 * or an empty list instead of throwing. buildProfileSettings uses those readers. It layers caller
 * overrides over restored values over birth defaults, then writes a fresh continuity block onto a
 * copy of the original settings. Timestamps on the wire are seconds since 2001-01-01Z, converted
 * to and from epoch millis. Patches lacking a well-formed id get one derived from a SHA-256 of
 * their contents.
 */
package cn.fenroren.okichat.android

import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

internal object AndroidProfileContinuityContract {
    // Seconds between the Unix epoch and 2001-01-01T00:00:00Z.
    private const val APPLE_REFERENCE_DATE_OFFSET_SECONDS = 978_307_200.0

    /**
     * Returns null when runtimeSettings is absent or parsing throws. Missing strings come back as
     * "" and the listed defaults fill the other fields. A NaN or infinite voiceSpeed also falls
     * back to 1.0.
     */
    fun restoredRuntimeSettings(
        snapshot: AndroidRestoreProfileSnapshot,
    ): AndroidRestoredRuntimeSettings? = runCatching {
        val runtime = continuity(snapshot)
            ?.optJSONObject("runtimeSettings")
            ?: return null

        AndroidRestoredRuntimeSettings(
            catchphrase = runtime.optString("catchphrase"),
            favoriteThing = runtime.optString("favoriteThing"),
            replyLength = runtime.optString("replyLength", "short"),
            toneStyle = runtime.optString("toneStyle", "cat_warm"),
            memoryEnabled = runtime.optBoolean("memoryEnabled", true),
            voiceSpeed = runtime.optDouble("voiceSpeed", 1.0).takeIf(Double::isFinite) ?: 1.0,
            systemVoiceId = runtime.optString("systemVoiceID"),
            cloneVoiceEnabled = runtime.optBoolean("cloneVoiceEnabled", false),
            cloneVoiceName = runtime.optString("cloneVoiceName"),
        )
    }.getOrNull()

    fun restoredProfilePatches(
        snapshot: AndroidRestoreProfileSnapshot,
    ): List<AndroidChatProfilePatch> = runCatching {
        // Non-object entries and patches that fail decodePatch are dropped. distinctBy keeps the
        // first patch for each (target, value) pair, and the stable sort then orders them oldest
        // first.
        val patches = continuity(snapshot)?.optJSONArray("profilePatches") ?: return emptyList()
        (0 until patches.length())
            .mapNotNull { index -> patches.optJSONObject(index)?.decodePatch(snapshot.profileId) }
            .distinctBy { it.target to it.value }
            .sortedBy { it.createdAtEpochMillis }
    }.getOrDefault(emptyList())

    fun restoredNotebookItems(
        snapshot: AndroidRestoreProfileSnapshot,
    ): List<AndroidNotebookItem> = runCatching {
        // Duplicate ids keep their first occurrence, and the result is ordered newest first.
        val items = continuity(snapshot)?.optJSONArray("notebookItems") ?: return emptyList()
        (0 until items.length())
            .mapNotNull { index -> items.optJSONObject(index)?.decodeNotebookItem(snapshot.profileId) }
            .distinctBy(AndroidNotebookItem::id)
            .sortedByDescending(AndroidNotebookItem::createdAtEpochMillis)
    }.getOrDefault(emptyList())

    fun restoredEmotionState(
        snapshot: AndroidRestoreProfileSnapshot,
    ): AndroidOkiEmotionState? = runCatching {
        val livingState = continuity(snapshot)?.optJSONObject("livingState") ?: return null
        val energy = livingState.optDouble("energy", Double.NaN)
        // A missing energy reads as NaN and is rejected like any value outside 0 to 100 inclusive,
        // so 120 or a string both yield null.
        if (!energy.isFinite() || energy !in 0.0..100.0) return null
        AndroidOkiEmotionState(energy = energy)
    }.getOrNull()

    /**
     * Baseline for livingState; any saved keys overwrite these in buildProfileSettings.
     */
    private fun defaultLivingState(): JSONObject = JSONObject()
        .put("repairNeed", 0)
        .put("concern", 0)
        .put("trust", 50)
        .put("closeness", 20)
        .put("energy", 60)
        .put("confidence", 50)
        .put("relationshipStage", "early_companion")
        .put("openLoops", 0)

    fun buildProfileSettings(
        snapshot: AndroidRestoreProfileSnapshot,
        birthSettings: JSONObject,
        profileOverride: AndroidProfileOverride?,
        clientSettings: AndroidClientSettings,
        voiceSettings: AndroidVoiceSettings?,
        localPatches: List<AndroidChatProfilePatch>?,
        localNotebookItems: List<AndroidNotebookItem>?,
        emotionState: AndroidOkiEmotionState?,
        omitMultimedia: Boolean = false,
    ): JSONObject {
        // Re-parsing from toString gives an independent copy, so the puts below do not alter
        // snapshot.raw.
        val original = snapshot.raw.optJSONObject("profileSettings")
            ?.let { JSONObject(it.toString()) }
            ?: JSONObject()
        val originalContinuity = original.optJSONObject("continuity")?.let { JSONObject(it.toString()) } ?: JSONObject()
        val restored = restoredRuntimeSettings(snapshot)
        val normalizedVoice = voiceSettings?.normalized()

        // Each field takes the first non-null of override, restored value, then birth default or
        // constant. Restored fields are never null once runtimeSettings exists, so the birth
        // defaults apply only when it is absent.
        val settings = JSONObject()
            .put("catchphrase", profileOverride?.catchphrase ?: restored?.catchphrase ?: "")
            .put("favoriteThing", profileOverride?.favoriteThing ?: restored?.favoriteThing ?: "")
            .put(
                "replyLength",
                profileOverride?.replyLength
                    ?: restored?.replyLength
                    ?: birthSettings.optString("defaultReplyLength", "short"),
            )
            .put(
                "toneStyle",
                profileOverride?.let { AndroidProfileEditContract.toneStyleToken(it.speakingStyle) }
                    ?: restored?.toneStyle
                    ?: birthSettings.optString("defaultToneStyle", "cat_warm"),
            )
            .put("memoryEnabled", clientSettings.effectiveMemoryEnabled(snapshot.profileId))
            .put("voiceSpeed", normalizedVoice?.voiceSpeed ?: restored?.voiceSpeed ?: 1.0)
            .put("systemVoiceID", normalizedVoice?.systemVoiceId ?: restored?.systemVoiceId ?: "")
            .put(
                "cloneVoiceEnabled",
                normalizedVoice?.cloneVoiceEnabled ?: restored?.cloneVoiceEnabled ?: false,
            )
            .put("cloneVoiceName", normalizedVoice?.cloneVoiceName ?: restored?.cloneVoiceName ?: "")

        // With local patches, the restored ones come first, so on a duplicate (target, value) the
        // restored copy is kept. Without local patches, only the restored list is used.
        val mergedPatches = localPatches
            ?.let { local ->
                (restoredProfilePatches(snapshot) + local)
                    .distinctBy { it.target to it.value }
                    .sortedBy(AndroidChatProfilePatch::createdAtEpochMillis)
            }
            ?: restoredProfilePatches(snapshot)
        // Local items replace the restored list rather than merging with it. omitMultimedia
        // additionally drops items that hasLocalMultimedia flags.
        val notebookItems = (localNotebookItems ?: restoredNotebookItems(snapshot))
            .filterNot { omitMultimedia && it.hasLocalMultimedia() }
        // Defaults are overlaid by saved values, then by the live emotion energy. For example,
        // 100.6 rounds to 101 and is clamped to 100.
        val livingState = defaultLivingState().also { base ->
            originalContinuity.optJSONObject("livingState")?.let { saved ->
                for (key in saved.keys()) {
                    // Saved JSON nulls are skipped, so the default for that key survives.
                    if (!saved.isNull(key)) base.put(key, saved[key])
                }
            }
            emotionState?.let { base.put("energy", it.energy.roundToInt().coerceIn(0, 100)) }
        }
        // localMemory is carried over as an untouched copy.
        val localMemory = originalContinuity.optJSONArray("localMemory")
            ?.let { JSONArray(it.toString()) }
            ?: JSONArray()

        // Top-level keys of the original settings other than these three are preserved. The
        // continuity object is rebuilt with only these five keys, so any other saved continuity
        // keys are dropped.
        return original
            .put("schemaVersion", 1)
            .put("birthSettings", JSONObject(birthSettings.toString()))
            .put(
                "continuity",
                JSONObject()
                    .put("runtimeSettings", settings)
                    .put("profilePatches", JSONArray(mergedPatches.map { it.encodePatch() }))
                    .put("notebookItems", JSONArray(notebookItems.map { it.encodeNotebookItem() }))
                    .put("livingState", livingState)
                    .put("localMemory", localMemory),
            )
    }

    private fun continuity(snapshot: AndroidRestoreProfileSnapshot): JSONObject? =
        snapshot.raw.optJSONObject("profileSettings")?.optJSONObject("continuity")

    /**
     * Status is written as "active" because decodePatch discards any other status on the way back
     * in.
     */
    private fun AndroidChatProfilePatch.encodePatch(): JSONObject = JSONObject()
        .put("patchID", id)
        .put("profileID", profileId)
        .put("target", target.wireValue)
        .put("value", value)
        .put("sourceUserText", sourceUserText)
        .put("reason", reason)
        .put("status", "active")
        .put("createdAt", createdAtEpochMillis.toAppleReferenceSeconds())

    /**
     * A patch is rejected if its status is not active or its target is unknown. It is also
     * rejected if value, sourceUserText or reason is empty after trimming. Value is capped at 80
     * chars and sourceUserText at 160.
     */
    private fun JSONObject.decodePatch(profileId: String): AndroidChatProfilePatch? {
        if (optString("status", "active") != "active") return null
        val target = AndroidChatProfilePatchTarget.entries.firstOrNull {
            it.wireValue == optString("target")
        } ?: return null
        val value = optString("value").trim().take(80)
        val sourceUserText = optString("sourceUserText").trim().take(160)
        val reason = optString("reason").trim()
        if (value.isEmpty() || sourceUserText.isEmpty() || reason.isEmpty()) return null

        val rawId = optString("patchID")
        // An id is kept only if it is "patch-" plus exactly 24 lowercase hex chars. Otherwise the
        // first 24 hex chars of a hash of profile, target, value and source text are used, so the
        // same patch always gets the same id.
        val patchId = if (rawId.matches(Regex("^patch-[a-f0-9]{24}$"))) {
            rawId
        } else {
            val seed = "$profileId|${target.wireValue}|$value|$sourceUserText"
            "patch-${seed.sha256Hex().take(24)}"
        }

        // A missing or unparseable createdAt rejects the patch, and the built patch must still
        // pass the contract's valid check.
        return AndroidChatProfilePatch(
            id = patchId,
            profileId = profileId,
            target = target,
            value = value,
            sourceUserText = sourceUserText,
            reason = reason,
            createdAtEpochMillis = optAppleEpochMillis("createdAt") ?: return null,
        ).takeIf(AndroidChatProfilePatchContract::valid)
    }

    private fun AndroidNotebookItem.encodeNotebookItem(): JSONObject = JSONObject()
        .put("id", id)
        .put("profileID", profileId)
        .put("kind", kind.wireValue)
        .put("title", title)
        .put("body", body)
        .put("source", source.wireValue)
        .put("createdAt", createdAtEpochMillis.toAppleReferenceSeconds())
        .apply {
            reminderAtEpochMillis?.let { put("reminderAt", it.toAppleReferenceSeconds()) }
            taskStatus?.let { put("taskStatus", it.wireValue) }
            messageId?.let { put("messageID", it) }
            assetId?.let { put("assetID", it) }
            mimeType?.let { put("mimeType", it) }
            byteSize?.let { put("byteSize", it) }
            reminderDeliveryMode?.let { put("reminderDeliveryMode", it.wireValue) }
        }

    /**
     * Items belonging to another profile are skipped. Kind must match a known wire value.
     */
    private fun JSONObject.decodeNotebookItem(profileId: String): AndroidNotebookItem? {
        if (optString("profileID") != profileId) return null
        val kind = AndroidNotebookKind.entries.firstOrNull { it.wireValue == optString("kind") }
            ?: return null
        // Items seeded as "acceptanceSeed" are kept as manual notes.
        val source = AndroidNotebookSource.entries.firstOrNull {
            it.wireValue == optString("source")
        } ?: optString("source").takeIf { it == "acceptanceSeed" }?.let { AndroidNotebookSource.MANUAL }
            ?: return null

        // A blank taskStatus and an unrecognised one both end up as a null status.
        val rawStatus = optString("taskStatus").ifBlank { null }
        val status = rawStatus?.let { raw ->
            AndroidNotebookTaskStatus.entries.firstOrNull { it.wireValue == raw }
        }
        val reminder = optAppleEpochMillis("reminderAt")
        // A TASK needs both a known status and a parseable reminderAt, or the whole item is
        // dropped.
        if (kind == AndroidNotebookKind.TASK && (status == null || reminder == null)) return null

        // The title is trimmed and capped at 2000 chars, and empty titles are rejected. The body
        // is capped but not trimmed.
        val title = optString("title").trim().take(2_000)
        if (title.isEmpty()) return null
        // Optional strings that are blank become null. Negative byteSize values are discarded, and
        // an unknown delivery mode becomes null.
        return AndroidNotebookItem(
            id = optString("id").trim().takeIf(String::isNotEmpty) ?: return null,
            profileId = profileId,
            kind = kind,
            title = title,
            body = optString("body").take(2_000),
            source = source,
            createdAtEpochMillis = optAppleEpochMillis("createdAt") ?: return null,
            messageId = optString("messageID").ifBlank { null },
            assetId = optString("assetID").ifBlank { null },
            mimeType = optString("mimeType").ifBlank { null },
            byteSize = if (has("byteSize") && optInt("byteSize") >= 0) optInt("byteSize") else null,
            reminderAtEpochMillis = reminder,
            taskStatus = status,
            reminderDeliveryMode = optString("reminderDeliveryMode")
                .takeIf { it.isNotBlank() }
                ?.let { raw -> AndroidReminderDeliveryMode.entries.firstOrNull { it.wireValue == raw } },
        )
    }

    /**
     * Mime prefixes are compared case-insensitively, so "IMAGE/png" counts as multimedia.
     */
    private fun AndroidNotebookItem.hasLocalMultimedia(): Boolean =
        localPath != null ||
            assetId != null ||
            mimeType?.lowercase()?.startsWith("image/") == true ||
            mimeType?.lowercase()?.startsWith("audio/") == true ||
            mimeType?.lowercase()?.startsWith("video/") == true

    /**
     * Numbers are read as seconds since 2001. For example, 0 gives 978307200000, and results at or
     * below zero are rejected. Strings are tried as an ISO instant, then as an offset date-time,
     * and null is returned if both fail.
     */
    private fun JSONObject.optAppleEpochMillis(name: String): Long? = when (val value = opt(name)) {
        is Number -> Math.round((value.toDouble() + APPLE_REFERENCE_DATE_OFFSET_SECONDS) * 1_000.0)
            .takeIf { it > 0L }

        is String -> runCatching { Instant.parse(value).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
            .getOrNull()

        else -> null
    }

    /**
     * Inverse of optAppleEpochMillis: 978307200000 millis becomes 0.0 seconds.
     */
    private fun Long.toAppleReferenceSeconds(): Double =
        (this.toDouble() / 1_000.0) - APPLE_REFERENCE_DATE_OFFSET_SECONDS

    /**
     * Each byte is masked to 0-255 and printed as two lowercase hex digits, giving a 64-char
     * string.
     */
    private fun String.sha256Hex(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
