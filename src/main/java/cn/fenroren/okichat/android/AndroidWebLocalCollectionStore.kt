/*
 * Keeps per-account lists of JSON records in SharedPreferences, one JSON array string per
 * canonical collection type plus a string set of deleted record ids (tombstones), and merges those
 * lists with remote copies. Each store call maps the collection type to its canonical name,
 * resolves the account, folds any legacy per-profile keys into the account key, then reads,
 * rewrites and applies the array under that single key. Upserts and deletes can emit a collection
 * sync event on the world event bus. Merging keeps the newer record per recordId, except for a
 * fixed set of singleton state records whose payload arrays are merged element by element.
 */
package cn.fenroren.okichat.android

import android.content.Context
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object AndroidWebLocalCollectionStore {

    /**
     * All records and tombstones live in this one preferences file, under
     * col_<account>_<canonical>_<profile segment> and tombstone_ plus that key.
     */
    private const val PREFS_NAME = "okichat.localCollectionRecords.v1"
    /**
     * Its keys follow the scopedKVKey form, which is what lets clearAccountRecords drop one
     * account's entries by prefix or infix match; clearMemoryKVCache empties it for every account.
     */
    val memoryKVCache = ConcurrentHashMap<String, Any?>()
    fun clearMemoryKVCache() {
        memoryKVCache.clear()
    }

    /**
     * Matched against recordId in mergeRemoteAndLocalRecords; when both sides hold one of these
     * ids, the two records are deep-merged instead of one replacing the other.
     */
    private val singletonStateRecordIds = setOf(
        "gift_memo_profiles_state_v1",
        "item_finder_state_v1",
        "decision_pk_state_v1",
        "care_timers_state_v1",
        "care_anniversaries_state_v1",
        "care_health_state_v1",
        "fridge_inventory_state_v1",
        "monthly_budget_v1",
        "express_packages_state_v1",
        "weather_cities_state_v1"
    )

    /**
     * Payload fields that deepMergeSingletonRecord merges element by element; any other payload
     * field is taken whole from the winning side.
     */
    private val singletonArrayKeys = listOf("memos", "contacts", "items", "records", "timers", "anniversaries", "healthRecords", "recipes", "packages")

    /**
     * Fixed profile segment used in both scoped KV keys and collection keys, so data is shared by
     * all profiles of an account.
     */
    const val ACCOUNT_SCOPE_PROFILE_ID = "_account_"

    /**
     * Resolves the account in priority order: a non-blank explicit id (trimmed), else the id held
     * by the device auth persistence, else "anon".
     */
    fun resolvedAccountId(context: Context?, explicitAccountId: String? = null): String {
        val explicit = explicitAccountId?.trim().orEmpty()
        if (explicit.isNotEmpty()) return explicit
        if (context != null) {
            // An exception while reading the persisted account id is treated as no id, so the call
            // falls through to "anon" instead of throwing.
            val fromToken = runCatching {
                AndroidDeviceAuthPersistence(context).accountId()?.trim().orEmpty()
            }.getOrDefault("")
            if (fromToken.isNotEmpty()) return fromToken
        }
        return "anon"
    }

    fun scopedKVKey(rawKey: String, profileId: String = ACCOUNT_SCOPE_PROFILE_ID, accountId: String? = null, context: Context? = null): String {
        // The account comes from resolvedAccountId, so with neither accountId nor context the
        // prefix is "anon".
        val acc = resolvedAccountId(context, accountId)
        val trimmed = rawKey.trim()
        // A key already starting with "<account>:_account_:" or containing ":<account>:" is returned
        // unchanged, so scoping twice does not double the prefix. Example: "notes" for account u1
        // becomes "u1:_account_:notes".
        return if (trimmed.startsWith("$acc:${ACCOUNT_SCOPE_PROFILE_ID}:") || trimmed.contains(":$acc:")) trimmed else "$acc:${ACCOUNT_SCOPE_PROFILE_ID}:$trimmed"
    }

    /**
     * Every key is built from the mapped name, so "gift_memos" and "gift_memo_profiles" read and
     * write the same stored list; unknown names pass through unchanged.
     */
    fun canonicalCollectionType(raw: String): String = when (raw) {
        "dialect_sessions" -> "dialect_practice_records"
        "gift_memos" -> "gift_memo_profiles"
        "cycle_reminders" -> "care_reminder_anniversaries"
        "health_checkins" -> "care_reminder_health_logs"
        "expense_ledger" -> "expense_ledger_entries"
        "time_butler_sessions" -> "care_reminder_timers"
        "decision_records" -> "decision_pk_records"
        "kids_brain_progress" -> "kids_brain_quest_progress"
        "fridge_recipes" -> "fridge_inventory"
        "photo_studio_items" -> "photo_studio_memories"
        else -> raw
    }

    /**
     * Canonicalizes first, so alias names land in the same package as their current names; any
     * unlisted type falls back to the default package id. Here the result is used only as the
     * packageId of sync events.
     */
    fun owningPackageId(collectionType: String): String = when (canonicalCollectionType(collectionType)) {
        "kids_english_progress", "kids_brain_quest_progress", "kids_mandarin_flowers", "kids_honors_wall", "dialect_practice_records" -> "com.oki.cap.kids-academy"
        "photo_studio_memories", "music_tracks", "drawing_artworks" -> "com.oki.cap.media-studio"
        "fridge_inventory", "decision_pk_records", "what_to_eat_picks", "gift_memo_profiles" -> "com.oki.cap.food-helper"
        "weather_cities", "item_finder_records", "travel_packing_lists", "expense_ledger_entries", "expense_ledger_budget", "care_reminder_timers", "care_reminder_anniversaries", "care_reminder_health_logs" -> "com.oki.cap.life-board"
        "express_packages", "express_phone_binding" -> "com.oki.cap.express-tracker"
        "mijia_devices", "mijia_scenes", "mijia_sensors", "mijia_auth_state" -> "com.oki.cap.mijia-iot"
        else -> "com.oki.world-hall"
    }

    // Records are stored per account; profileId is not part of the key.
    private fun keyFor(collectionType: String, profileId: String, accountId: String? = null, context: Context? = null): String =
        "col_${resolvedAccountId(context, accountId)}_${canonicalCollectionType(collectionType)}_${ACCOUNT_SCOPE_PROFILE_ID}"

    /**
     * Example: account u1 and type gift_memos give col_u1_gift_memo_profiles__account_ from keyFor
     * and tombstone_col_u1_gift_memo_profiles__account_ here; like keyFor, the result does not
     * vary with profileId.
     */
    private fun tombstoneKeyFor(collectionType: String, profileId: String, accountId: String? = null, context: Context? = null): String =
        "tombstone_${keyFor(collectionType, profileId, accountId, context)}"

    // Folds legacy per-profile record and tombstone keys into the account-scoped keys.
    private fun migrateLegacyProfileRecordsIfNeeded(context: Context, canonical: String, effAccount: String) {
        // Blank and "anon" accounts skip migration entirely.
        if (effAccount.isBlank() || effAccount == "anon") return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val acctKey = "col_${effAccount}_${canonical}_${ACCOUNT_SCOPE_PROFILE_ID}"
        val acctTombstoneKey = "tombstone_$acctKey"
        // Every other key sharing the col_<account>_<canonical>_ prefix counts as a legacy
        // per-profile key; the account key is excluded so it is merged into rather than read as a
        // source.
        val recordPrefix = "col_${effAccount}_${canonical}_"
        val tombPrefix = "tombstone_col_${effAccount}_${canonical}_"
        // Sorting fixes the order legacy lists are folded in, which matters because lists folded
        // earlier keep their records on timestamp ties.
        val legacyRecordKeys = prefs.all.keys
            .filter { it.startsWith(recordPrefix) && it != acctKey }
            .sorted()
        val legacyTombKeys = prefs.all.keys
            .filter { it.startsWith(tombPrefix) && it != acctTombstoneKey }
            .sorted()
        // With no legacy keys the call returns before any write, so the repeated calls from every
        // store operation change nothing after the first migration.
        if (legacyRecordKeys.isEmpty() && legacyTombKeys.isEmpty()) return

        // Tombstones are unioned into a new set, since sets returned by getStringSet must not be
        // modified in place.
        val mergedTombstones = linkedSetOf<String>()
        prefs.getStringSet(acctTombstoneKey, emptySet())?.let { mergedTombstones.addAll(it) }
        for (key in legacyTombKeys) {
            prefs.getStringSet(key, emptySet())?.let { mergedTombstones.addAll(it) }
        }

        var merged = runCatching { JSONArray(prefs.getString(acctKey, "[]") ?: "[]") }.getOrDefault(JSONArray())
        for (key in legacyRecordKeys) {
            val legacyArr = runCatching { JSONArray(prefs.getString(key, "[]") ?: "[]") }.getOrDefault(JSONArray())
            // Union deletedIds from each record's payload.
            for (i in 0 until legacyArr.length()) {
                val rec = legacyArr.optJSONObject(i) ?: continue
                val deleted = rec.optJSONObject("payload")?.optJSONArray("deletedIds") ?: continue
                for (j in 0 until deleted.length()) {
                    val id = deleted.optString(j).trim()
                    if (id.isNotEmpty()) mergedTombstones.add(id)
                }
            }
            // Each legacy list is passed as the remote side and the accumulated list as the local
            // side, so accumulated records keep their positions and win ties; with no context this
            // call writes nothing itself, and 120 matches upsertRecord's cap.
            merged = mergeRemoteAndLocalRecords(legacyArr, merged, limit = 120, tombstones = mergedTombstones)
        }
        // Drops records whose recordId is tombstoned; records with a blank recordId are always
        // kept.
        val filtered = JSONArray()
        for (i in 0 until merged.length()) {
            val rec = merged.optJSONObject(i) ?: continue
            val rid = rec.optString("recordId")
            if (rid.isBlank() || !mergedTombstones.contains(rid)) filtered.put(rec)
        }

        val editor = prefs.edit()
        // The tombstone set is written only when non-empty, and the record key only when there is
        // something to store or it already existed, so migrating only empty legacy keys creates no
        // new empty entry.
        if (mergedTombstones.isNotEmpty()) editor.putStringSet(acctTombstoneKey, mergedTombstones)
        if (filtered.length() > 0 || prefs.contains(acctKey)) {
            editor.putString(acctKey, filtered.toString())
        }
        for (key in legacyRecordKeys) editor.remove(key)
        for (key in legacyTombKeys) editor.remove(key)
        editor.apply()
    }

    /**
     * Returns a copy of the account's tombstone set for the canonical type after migrating legacy
     * keys; with no context it is empty.
     */
    @Synchronized
    fun deletedRecordIds(context: Context?, collectionType: String, profileId: String, accountId: String? = null): Set<String> {
        if (context == null) return emptySet()
        val canonical = canonicalCollectionType(collectionType)
        val effAccount = resolvedAccountId(context, accountId)
        migrateLegacyProfileRecordsIfNeeded(context, canonical, effAccount)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getStringSet(tombstoneKeyFor(canonical, profileId, effAccount, context), emptySet())?.toSet() ?: emptySet()
    }

    /**
     * Adds recordId to the tombstone set, ignoring blank ids and a null context; the stored set is
     * copied before it is changed.
     */
    @Synchronized
    private fun markDeletedRecord(context: Context?, collectionType: String, profileId: String, recordId: String, accountId: String? = null) {
        if (context == null || recordId.isBlank()) return
        val canonical = canonicalCollectionType(collectionType)
        val effAccount = resolvedAccountId(context, accountId)
        migrateLegacyProfileRecordsIfNeeded(context, canonical, effAccount)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = tombstoneKeyFor(canonical, profileId, effAccount, context)
        val current = prefs.getStringSet(key, emptySet())?.toMutableSet() ?: mutableSetOf()
        current.add(recordId)
        prefs.edit().putStringSet(key, current).apply()
    }

    /**
     * Removes recordId from the tombstone set so a re-upserted record is visible to queries again.
     */
    @Synchronized
    private fun clearDeletedRecord(context: Context?, collectionType: String, profileId: String, recordId: String, accountId: String? = null) {
        if (context == null || recordId.isBlank()) return
        val canonical = canonicalCollectionType(collectionType)
        val effAccount = resolvedAccountId(context, accountId)
        migrateLegacyProfileRecordsIfNeeded(context, canonical, effAccount)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = tombstoneKeyFor(canonical, profileId, effAccount, context)
        // With no tombstone set stored, returns without writing; the set is rewritten only when it
        // contained the id.
        val current = prefs.getStringSet(key, null)?.toMutableSet() ?: return
        if (current.contains(recordId)) {
            current.remove(recordId)
            prefs.edit().putStringSet(key, current).apply()
        }
    }

    /**
     * Produces a UTC timestamp with milliseconds and a literal Z, a form Instant.parse accepts in
     * parseUpdatedAtEpochSeconds. A new SimpleDateFormat per call means no formatter instance is
     * shared between threads.
     */
    fun isoNow(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    /**
     * Unlike isoNow, this uses the device's default time zone, so near midnight its date can
     * differ from isoNow's date part.
     */
    fun todayDateStr(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return fmt.format(Date())
    }

    /**
     * With a null context nothing is stored or untombstoned, yet the record is still built and
     * returned, and the sync event call still runs when emitSync is true.
     */
    @Synchronized
    fun upsertRecord(
        context: Context?,
        collectionType: String,
        profileId: String,
        recordId: String,
        payload: JSONObject,
        conversationId: String? = null,
        emitSync: Boolean = true,
        accountId: String? = null,
        originWebViewId: String? = null
    ): JSONObject {
        val canonical = canonicalCollectionType(collectionType)
        val effAccount = resolvedAccountId(context, accountId)
        // A blank profileId is stored as "default" in the record, while the sync event below
        // carries profileId exactly as passed.
        val prof = profileId.ifBlank { "default" }
        if (context != null) {
            migrateLegacyProfileRecordsIfNeeded(context, canonical, effAccount)
        }
        // Clearing the tombstone first keeps queryRecords and tombstone-aware merges from hiding
        // the record being written.
        clearDeletedRecord(context, canonical, prof, recordId, effAccount)
        // updatedAt is stamped with the current time, so this record beats older copies of the
        // same recordId in timestamp comparisons.
        val record = JSONObject()
            .put("recordId", recordId)
            .put("collectionType", canonical)
            .put("accountId", effAccount)
            .put("profileId", prof)
            .put("payload", payload)
            .put("updatedAt", isoNow())
        if (!conversationId.isNullOrBlank()) record.put("conversationId", conversationId)
        if (context != null) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val key = keyFor(canonical, prof, effAccount, context)
            val existing = runCatching { JSONArray(prefs.getString(key, "[]") ?: "[]") }.getOrDefault(JSONArray())
            val next = JSONArray()
            // The new record goes first, then the stored entries in order minus any older copy of
            // the same id, 120 in total at most. Example: with 120 stored records and a new id,
            // the new one plus the first 119 old ones are kept and the last is dropped.
            next.put(record)
            for (i in 0 until existing.length()) {
                val item = existing.optJSONObject(i) ?: continue
                if (item.optString("recordId") == recordId) continue
                if (next.length() < 120) next.put(item)
            }
            prefs.edit().putString(key, next.toString()).apply()
        }
        // The shared coordinator gets the context before the event, which carries the canonical
        // type and its owning package.
        if (emitSync) {
            AndroidLifeSkillCoordinator.shared.attachContext(context)
            AndroidWorldEventBus.emitCollectionSync(
                AndroidCollectionSyncEvent(
                    collectionType = canonical,
                    recordId = recordId,
                    packageId = owningPackageId(canonical),
                    profileId = profileId,
                    originWebViewId = originWebViewId
                )
            )
        }
        return record
    }

    /**
     * Returns up to limit records in stored order, which is newest upsert first, skipping
     * tombstoned ids; a null context gives an empty array.
     */
    @Synchronized
    fun queryRecords(context: Context?, collectionType: String, profileId: String, limit: Int = 100, accountId: String? = null): JSONArray {
        if (context == null) return JSONArray()
        val canonical = canonicalCollectionType(collectionType)
        val effAccount = resolvedAccountId(context, accountId)
        migrateLegacyProfileRecordsIfNeeded(context, canonical, effAccount)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val tombstones = deletedRecordIds(context, canonical, profileId, effAccount)
        val arr = runCatching { JSONArray(prefs.getString(keyFor(canonical, profileId, effAccount, context), "[]") ?: "[]") }.getOrDefault(JSONArray())
        val out = JSONArray()
        // A limit of zero or below still returns up to one record.
        val safeLimit = limit.coerceAtLeast(1)
        for (i in 0 until arr.length()) {
            if (out.length() >= safeLimit) break
            val rec = arr.optJSONObject(i) ?: continue
            val rid = rec.optString("recordId")
            // Blank-id records cannot be tombstoned and are always returned within the limit.
            if (rid.isNotBlank() && tombstones.contains(rid)) continue
            out.put(rec)
        }
        return out
    }

    /**
     * The tombstone is written before the record is removed and outlives it, so queryRecords and
     * callers passing deletedRecordIds into mergeRemoteAndLocalRecords keep skipping the id even
     * when a remote copy remains. A null context does nothing, not even the event.
     */
    @Synchronized
    fun deleteRecord(
        context: Context?,
        collectionType: String,
        profileId: String,
        recordId: String,
        emitSync: Boolean = true,
        accountId: String? = null,
        originWebViewId: String? = null
    ) {
        if (context == null) return
        val canonical = canonicalCollectionType(collectionType)
        val effAccount = resolvedAccountId(context, accountId)
        migrateLegacyProfileRecordsIfNeeded(context, canonical, effAccount)
        markDeletedRecord(context, canonical, profileId, recordId, effAccount)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = keyFor(canonical, profileId, effAccount, context)
        val existing = runCatching { JSONArray(prefs.getString(key, "[]") ?: "[]") }.getOrDefault(JSONArray())
        val filtered = JSONArray()
        for (i in 0 until existing.length()) {
            val item = existing.optJSONObject(i) ?: continue
            if (item.optString("recordId") == recordId) continue
            filtered.put(item)
        }
        prefs.edit().putString(key, filtered.toString()).apply()
        if (emitSync) {
            AndroidLifeSkillCoordinator.shared.attachContext(context)
            AndroidWorldEventBus.emitCollectionSync(
                AndroidCollectionSyncEvent(
                    collectionType = canonical,
                    recordId = recordId,
                    packageId = owningPackageId(canonical),
                    profileId = profileId,
                    originWebViewId = originWebViewId
                )
            )
        }
    }

    @Synchronized
    fun clearProfileRecords(context: Context?, profileId: String, accountId: String? = null) {
        if (profileId.trim().isEmpty()) return
    }

    /**
     * Memory entries are cleared even when context is null; stored records, tombstones, capability
     * keys and reminders are cleared only with a context.
     */
    @Synchronized
    fun clearAccountRecords(context: Context?, accountId: String? = null) {
        val effAccount = resolvedAccountId(context, accountId)
        
        // Matches both the "<account>:..." form from scopedKVKey and keys carrying ":<account>:"
        // elsewhere.
        val memoryKeysToRemove = memoryKVCache.keys.filter { it.startsWith("$effAccount:") || it.contains(":$effAccount:") }
        memoryKeysToRemove.forEach { memoryKVCache.remove(it) }
        
        val prefs = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ?: return
        val editor = prefs.edit()
        // These prefixes cover the account's record and tombstone keys for every collection type,
        // current and legacy alike.
        val legacyPrefPrefix = "col_${effAccount}_"
        val legacyTombstonePrefix = "tombstone_col_${effAccount}_"
        
        for (key in prefs.all.keys) {
            if (key.startsWith(legacyPrefPrefix) || key.startsWith(legacyTombstonePrefix)) {
                editor.remove(key)
            }
        }
        editor.apply()
        
        // Capability keys are matched on the account id between dots, as given or upper-cased,
        // e.g. ".u1." or ".U1." for account u1.
        val capabilityPrefs = context.getSharedPreferences("okichat.littleWorld.capabilities.v1", Context.MODE_PRIVATE)
        val capEditor = capabilityPrefs.edit()
        val capMatch1 = ".$effAccount."
        val capMatch2 = ".${effAccount.uppercase()}."
        for (key in capabilityPrefs.all.keys) {
            if (key.contains(capMatch1) || key.contains(capMatch2)) {
                capEditor.remove(key)
            }
        }
        capEditor.apply()
        
        // Failures here are ignored; the removals above have already been applied.
        runCatching {
            AndroidWebReminderScheduler.cancelAll(context, effAccount)
        }
    }

    /**
     * Returns epoch seconds. Numbers or numeric strings above ten billion are read as
     * milliseconds, so 1700000000000 becomes 1700000000.0; other strings are tried as an ISO
     * instant, then as an ISO date-time with offset, and both drop fractional seconds. Blank,
     * unparsable or other values give 0.0, the oldest possible time.
     */
    private fun parseUpdatedAtEpochSeconds(raw: Any?): Double {
        return when (raw) {
            is Number -> {
                val d = raw.toDouble()
                if (d > 10_000_000_000.0) d / 1000.0 else d
            }
            is String -> {
                val t = raw.trim()
                if (t.isEmpty()) 0.0
                else t.toDoubleOrNull()?.let { n ->
                    if (n > 10_000_000_000.0) n / 1000.0 else n
                } ?: runCatching { Instant.parse(t).epochSecond.toDouble() }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(t).toInstant().epochSecond.toDouble() }.getOrNull()
                ?: 0.0
            }
            else -> 0.0
        }
    }

    /**
     * Uses the record's own updatedAt when it parses to a positive value, else payload.updatedAt,
     * else 0.0.
     */
    private fun recordUpdatedAtEpochSeconds(rec: JSONObject): Double {
        parseUpdatedAtEpochSeconds(rec.opt("updatedAt")).let { if (it > 0) return it }
        val payload = rec.optJSONObject("payload") ?: return 0.0
        return parseUpdatedAtEpochSeconds(payload.opt("updatedAt"))
    }

    /**
     * Decides whether two array elements are the same item: id, else recordId, else person name
     * with relation, else a title-like field. Example: {"name":"X","relationship":"Y"} gives
     * person:X|Y. An empty result means no identity, and such elements are never deduplicated.
     */
    private fun singletonElementIdentity(item: JSONObject): String {
        var id = item.optString("id").trim()
        if (id.isEmpty()) id = item.optString("recordId").trim()
        if (id.isNotEmpty()) return "id:$id"
        val personName = item.optString("personName").trim().ifEmpty { item.optString("name").trim() }
        if (personName.isNotEmpty()) {
            val relation = item.optString("relation").trim().ifEmpty { item.optString("relationship").trim() }
            return "person:$personName|$relation"
        }
        val title = item.optString("itemName").trim().ifEmpty {
            item.optString("title").trim().ifEmpty { item.optString("question").trim() }
        }
        if (title.isNotEmpty()) return "title:$title"
        return ""
    }

    /**
     * Deep-merge two singleton State record payloads using timestamps.
     * Newer updatedAt wins for the same element ID, unless deleted/tombstoned.
     */
    private fun deepMergeSingletonRecord(localRec: JSONObject, remoteRec: JSONObject, tombstones: Set<String>): JSONObject {
        val lPay = localRec.optJSONObject("payload")
        val rPay = remoteRec.optJSONObject("payload")
        // If either payload is missing, the whole record with the later timestamp is returned, and
        // a tie goes to remote.
        if (lPay == null || rPay == null) {
            val tL = recordUpdatedAtEpochSeconds(localRec)
            val tR = recordUpdatedAtEpochSeconds(remoteRec)
            return if (tR >= tL) remoteRec else localRec
        }

        val tL = recordUpdatedAtEpochSeconds(localRec)
        val tR = recordUpdatedAtEpochSeconds(remoteRec)
        // With both payloads present, remote wins only when strictly newer, so here a tie goes to
        // local, unlike the fallback above.
        val remoteWins = tR > tL

        // Elements whose id is in this combined set are dropped from every merged array.
        val allTombstones = tombstones.toMutableSet()
        lPay.optJSONArray("deletedIds")?.let { arr ->
            for (i in 0 until arr.length()) {
                val id = arr.optString(i).trim(); if (id.isNotEmpty()) allTombstones.add(id)
            }
        }
        rPay.optJSONArray("deletedIds")?.let { arr ->
            for (i in 0 until arr.length()) {
                val id = arr.optString(i).trim(); if (id.isNotEmpty()) allTombstones.add(id)
            }
        }

        val winnerPay = if (remoteWins) rPay else lPay
        val loserPay = if (remoteWins) lPay else rPay

        // The winner payload is copied through its JSON text so merging never changes the caller's
        // object; fields only the loser has are then added, and the winner's value stays for
        // shared fields.
        val merged = runCatching { JSONObject(winnerPay.toString()) }.getOrDefault(winnerPay)
        val keys = loserPay.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            if (!merged.has(k)) merged.put(k, loserPay.opt(k))
        }

        var touchedUnifiedArray = false
        for (canonicalKey in singletonArrayKeys) {
            if (!lPay.has(canonicalKey) && !rPay.has(canonicalKey)) continue

            val lArr = lPay.optJSONArray(canonicalKey) ?: JSONArray()
            val rArr = rPay.optJSONArray(canonicalKey) ?: JSONArray()
            val winnerArr = if (remoteWins) rArr else lArr
            val loserArr = if (remoteWins) lArr else rArr
            val winnerT = if (remoteWins) tR else tL
            val loserT = if (remoteWins) tL else tR

            val map = ArrayList<JSONObject>()
            val idx = HashMap<String, Int>()
            val tsByIdx = HashMap<Int, Double>()

            // An element's time is the later of its own updatedAt and its side's record time; a
            // same-identity element replaces an earlier one only when strictly newer, taking its
            // slot. Example: winner at 100 holds {id:a, updatedAt:90}, time 100; loser at 80 holds
            // {id:a, updatedAt:120}, time 120, so the loser's element replaces it.
            fun insertOrResolve(rec: JSONObject, t: Double) {
                val id = rec.optString("id").trim().ifEmpty { rec.optString("recordId").trim() }
                if (id.isNotEmpty() && allTombstones.contains(id)) return
                val opTime = maxOf(parseUpdatedAtEpochSeconds(rec.opt("updatedAt")), t)
                val ident = singletonElementIdentity(rec)
                if (ident.isEmpty() || !idx.containsKey(ident)) {
                    val i = map.size
                    if (ident.isNotEmpty()) idx[ident] = i
                    tsByIdx[i] = opTime
                    map.add(rec)
                } else {
                    val i = idx.getValue(ident)
                    val currentTime = tsByIdx[i] ?: 0.0
                    if (opTime > currentTime) {
                        map[i] = rec
                        tsByIdx[i] = opTime
                    }
                }
            }

            // The winner's elements go in first, so they keep the leading positions and win every
            // tie.
            for (i in 0 until winnerArr.length()) insertOrResolve(winnerArr.optJSONObject(i) ?: continue, winnerT)
            for (i in 0 until loserArr.length()) insertOrResolve(loserArr.optJSONObject(i) ?: continue, loserT)

            val mergedArr = JSONArray()
            for (e in map) mergedArr.put(e)
            merged.put(canonicalKey, mergedArr)
            touchedUnifiedArray = true
        }

        // Written sorted so the payload text does not depend on set iteration order.
        if (allTombstones.isNotEmpty()) {
            merged.put("deletedIds", JSONArray(allTombstones.sorted()))
        }

        // Bidirectional memos/contacts unification & deduplication
        if (touchedUnifiedArray) {
            // Memos and contacts are joined into one list written back to both keys, so an entry
            // under either key appears under both.
            val mergedMemos = merged.optJSONArray("memos")
            val mergedContacts = merged.optJSONArray("contacts")
            if (mergedMemos != null || mergedContacts != null) {
                val unifiedArr = ArrayList<JSONObject>()
                val idx = HashMap<String, Int>()
                val tsByIdx = HashMap<Int, Double>()

                fun ingestUnified(arr: JSONArray?, t: Double) {
                    if (arr == null) return
                    for (i in 0 until arr.length()) {
                        val item = arr.optJSONObject(i) ?: continue
                        val id = item.optString("id").trim().ifEmpty { item.optString("recordId").trim() }
                        if (id.isNotEmpty() && allTombstones.contains(id)) continue

                        // Placeholder profiles without any data are dropped.
                        val isBlankShell = run {
                            val pn = item.optString("personName").trim().ifEmpty { item.optString("name").trim() }
                            // An entry holds data if any listed array is non-empty or either size
                            // field is non-blank; only entries with one of the three listed
                            // placeholder names and no data are skipped.
                            val hasData = listOf("preferences", "taboos", "taboosOrAllergies", "giftIdeas", "reciprocityHistory").any { item.optJSONArray(it)?.length() ?: 0 > 0 } || (item.optString("clothingOrShoeSize").isNotBlank() || item.optString("shoeSize").isNotBlank())
                            (pn == "亲友档案" || pn == "亲友礼单档案" || pn == "待新建亲友档案") && !hasData
                        }
                        if (isBlankShell) continue

                        // Same identity and strictly-newer rule as insertOrResolve, applied across
                        // both lists, so a memo and a contact with the same identity collapse into
                        // one element.
                        val opTime = maxOf(parseUpdatedAtEpochSeconds(item.opt("updatedAt")), t)
                        val ident = singletonElementIdentity(item)

                        if (ident.isEmpty() || !idx.containsKey(ident)) {
                            val newIdx = unifiedArr.size
                            if (ident.isNotEmpty()) idx[ident] = newIdx
                            tsByIdx[newIdx] = opTime
                            unifiedArr.add(item)
                        } else {
                            val i = idx.getValue(ident)
                            val currentTime = tsByIdx[i] ?: 0.0
                            if (opTime > currentTime) {
                                unifiedArr[i] = item
                                tsByIdx[i] = opTime
                            }
                        }
                    }
                }

                // Memos always get the remote record time and contacts the local one; only which
                // list goes first, keeping leading slots and winning ties, follows the winner:
                // memos when remote wins, contacts otherwise.
                ingestUnified(if (remoteWins) mergedMemos else mergedContacts, if (remoteWins) tR else tL)
                ingestUnified(if (remoteWins) mergedContacts else mergedMemos, if (remoteWins) tL else tR)

                val unifiedArray = JSONArray()
                for (e in unifiedArr) unifiedArray.put(e)
                merged.put("memos", unifiedArray)
                // contacts gets a copy parsed from the text, so the two keys share no element
                // objects.
                merged.put("contacts", JSONArray(unifiedArray.toString()))
            }
        }

        // The result is a copy of the winning whole record, keeping its top-level fields such as
        // updatedAt, with the merged payload.
        val finalRec = runCatching { JSONObject(if (remoteWins) remoteRec.toString() else localRec.toString()) }.getOrDefault(if (remoteWins) remoteRec else localRec)
        finalRec.put("payload", merged)
        return finalRec
    }

    /**
     * Local records come first in their own order and remote-only records are appended after; when
     * context, collectionType and profileId are all given, a changed result is written over the
     * stored list.
     */
    fun mergeRemoteAndLocalRecords(
        remoteArr: JSONArray,
        localArr: JSONArray,
        limit: Int = 100,
        tombstones: Set<String> = emptySet(),
        context: Context? = null,
        collectionType: String? = null,
        profileId: String? = null,
        accountId: String? = null,
        remoteAuthoritative: Boolean = false,
    ): JSONArray {
        // The caller's tombstones are copied and widened with every deletedIds found in either
        // side's payloads.
        val allTombstones = tombstones.toMutableSet()
        harvestDeletedIds(allTombstones, remoteArr)
        harvestDeletedIds(allTombstones, localArr)
        // An authoritative empty remote empties the stored list when a key can be built and
        // returns nothing, whatever local holds.
        if (remoteAuthoritative && remoteArr.length() == 0) {
            if (context != null && !collectionType.isNullOrBlank() && !profileId.isNullOrBlank()) {
                val canonical = canonicalCollectionType(collectionType)
                val effAccount = resolvedAccountId(context, accountId)
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val key = keyFor(canonical, profileId, effAccount, context)
                if (prefs.getString(key, "[]") != "[]") prefs.edit().putString(key, "[]").apply()
            }
            return JSONArray()
        }

        // For duplicate remote ids the first occurrence is kept; blank and tombstoned ids are left
        // out.
        val remoteMap = HashMap<String, JSONObject>()
        for (i in 0 until remoteArr.length()) {
            val r = remoteArr.optJSONObject(i) ?: continue
            val rid = r.optString("recordId")
            if (rid.isBlank() || allTombstones.contains(rid) || remoteMap.containsKey(rid)) continue
            remoteMap[rid] = r
        }

        val merged = JSONArray()
        val seenIds = HashSet<String>()
        // The cap is checked before each addition, so local records fill it first: with cap 100
        // and 100 usable local records, no remote-only record is added.
        val cap = limit.coerceAtLeast(1)

        for (i in 0 until localArr.length()) {
            if (merged.length() >= cap) break
            val local = localArr.optJSONObject(i) ?: continue
            val rid = local.optString("recordId")
            // Blank-id local records are kept as they are and never matched against remote ones.
            if (rid.isNotBlank() && allTombstones.contains(rid)) continue
            if (rid.isNotBlank()) seenIds.add(rid)
            val remote = if (rid.isNotBlank()) remoteMap[rid] else null
            if (remote != null) {
                // Other matched pairs keep the whole record with the later updatedAt, and a tie
                // keeps the local one.
                if (rid in singletonStateRecordIds) {
                    merged.put(deepMergeSingletonRecord(local, remote, allTombstones))
                } else {
                    val localUpdatedAt = recordUpdatedAtEpochSeconds(local)
                    val remoteUpdatedAt = recordUpdatedAtEpochSeconds(remote)
                    merged.put(if (remoteUpdatedAt > localUpdatedAt) remote else local)
                }
            } else {
                merged.put(local)
            }
        }

        // seenIds.add skips ids already placed locally and any remote id repeated later in the
        // list; blank-id remote records are all appended.
        for (i in 0 until remoteArr.length()) {
            if (merged.length() >= cap) break
            val remote = remoteArr.optJSONObject(i) ?: continue
            val rid = remote.optString("recordId")
            if (rid.isNotBlank() && allTombstones.contains(rid)) continue
            if (rid.isNotBlank() && !seenIds.add(rid)) continue
            merged.put(remote)
        }

        val mergedText = merged.toString()
        // Comparing serialized text skips the write when nothing changed; without context,
        // collectionType or profileId the merge is only returned.
        if (mergedText != localArr.toString() && context != null && !collectionType.isNullOrBlank() && !profileId.isNullOrBlank()) {
            val canonical = canonicalCollectionType(collectionType)
            val effAccount = resolvedAccountId(context, accountId)
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val key = keyFor(canonical, profileId, effAccount, context)
            prefs.edit().putString(key, mergedText).apply()
        }

        return merged
    }

    /**
     * Collects trimmed, non-empty ids from each record's payload.deletedIds into out, skipping
     * records without that array.
     */
    private fun harvestDeletedIds(out: MutableSet<String>, arr: JSONArray) {
        for (i in 0 until arr.length()) {
            val rec = arr.optJSONObject(i) ?: continue
            val deleted = rec.optJSONObject("payload")?.optJSONArray("deletedIds") ?: continue
            for (j in 0 until deleted.length()) {
                val id = deleted.optString(j).trim()
                if (id.isNotEmpty()) out.add(id)
            }
        }
    }
}
