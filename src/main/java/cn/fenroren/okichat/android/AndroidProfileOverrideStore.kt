/*
 * Persists edits to one profile of one account as JSON in an encrypted blob store, keyed by
 * account and profile id. save normalizes and validates the value, writes it, then reads it back
 * through load and compares the two. If the write fails or the read-back differs, save puts back
 * the earlier bytes, or deletes the key when nothing was stored before. load returns null, and
 * does not throw, for any record that it cannot parse, that has a different schema version,
 * account or profile id, or that fails the edit contract. The top-level helpers read strings from
 * JSON arrays and objects.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONObject

class AndroidProfileOverrideStore(private val encryptedStore: EncryptedBlobStore) {

    /**
     * runCatching turns a missing key, a JSON parse error or a failed check into null. Only
     * catchphrase is read with optString, so that field alone may be missing.
     */
    fun load(accountId: String, profileId: String): AndroidProfileOverride? = runCatching {
        val normalizedAccount = normalizeAccountId(accountId) ?: return@runCatching null
        if (!validProfileId(profileId)) return@runCatching null
        val bytes = encryptedStore.read(storageKey(normalizedAccount, profileId)) ?: return@runCatching null
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        // The stored ids must match the request, so bytes placed under the wrong key are not
        // returned as this profile.
        check(json.getInt("schemaVersion") == SCHEMA_VERSION)
        check(json.getString("accountId") == normalizedAccount)
        check(json.getString("profileId") == profileId)
        AndroidProfileOverride(
            displayName = json.getString("displayName"),
            addressUserAs = json.getString("addressUserAs"),
            catchphrase = json.optString("catchphrase"),
            favoriteThing = json.getString("favoriteThing"),
            sourceDescription = json.getString("sourceDescription"),
            relationTemplate = json.getString("relationTemplate"),
            speakingStyle = json.getString("speakingStyle"),
            personalityTrait = json.getString("personalityTrait"),
            replyLength = json.getString("replyLength"),
            interactionStyle = json.getString("interactionStyle"),
            challengeTriggers = profileStrings(json.getJSONArray("challengeTriggers")),
            coreValues = profileStrings(json.getJSONArray("coreValues")),
        ).normalized().also {
            check(AndroidProfileEditContract.validationMessage(it) == null)
        }
    }.getOrNull()

    /**
     * Returns true only when the value passes validation, is written, and reads back equal to the
     * normalized value.
     */
    fun save(accountId: String, profileId: String, value: AndroidProfileOverride): Boolean {
        val normalizedAccount = normalizeAccountId(accountId) ?: return false
        if (!validProfileId(profileId)) return false
        val normalized = value.normalized()
        if (AndroidProfileEditContract.validationMessage(normalized) != null) return false
        val json = JSONObject().apply {
            put("schemaVersion", SCHEMA_VERSION)
            put("accountId", normalizedAccount)
            put("profileId", profileId)
            put("displayName", normalized.displayName)
            put("addressUserAs", normalized.addressUserAs)
            put("catchphrase", normalized.catchphrase)
            put("favoriteThing", normalized.favoriteThing)
            put("sourceDescription", normalized.sourceDescription)
            put("relationTemplate", normalized.relationTemplate)
            put("speakingStyle", normalized.speakingStyle)
            put("personalityTrait", normalized.personalityTrait)
            put("replyLength", normalized.replyLength)
            put("interactionStyle", normalized.interactionStyle)
            put("challengeTriggers", JSONArray(normalized.challengeTriggers))
            put("coreValues", JSONArray(normalized.coreValues))
        }.toString().toByteArray(Charsets.UTF_8)
        val key = storageKey(normalizedAccount, profileId)
        // The earlier bytes are copied before writing so they can be restored if the new write or
        // its read-back fails.
        val previous = encryptedStore.read(key)?.copyOf()
        if (!encryptedStore.writeVerified(key, json)) {
            restorePrevious(key, previous)
            return false
        }
        // The read-back runs through load, so the saved record must also pass the schema, id and
        // contract checks there.
        if (load(normalizedAccount, profileId) != normalized) {
            restorePrevious(key, previous)
            return false
        }
        return true
    }

    fun remove(accountId: String, profileId: String): Boolean {
        val normalizedAccount = normalizeAccountId(accountId) ?: return false
        if (!validProfileId(profileId)) return false
        return encryptedStore.remove(storageKey(normalizedAccount, profileId))
    }

    private fun restorePrevious(key: String, previous: ByteArray?) {
        // With no earlier record the key is removed; otherwise the old bytes are written back.
        if (previous == null) encryptedStore.remove(key) else encryptedStore.writeVerified(key, previous)
    }

    private fun storageKey(accountId: String, profileId: String): String =
        "profile-override:$accountId:$profileId"

    /**
     * This store's own id rule is only non-blank and at most 160 characters.
     */
    private fun validProfileId(value: String): Boolean = value.isNotBlank() && value.length <= 160

    private companion object {
        const val SCHEMA_VERSION = 1
    }
}

/**
 * Strict reader: with a non-null array, Kotlin overload resolution picks this version over the
 * nullable one below, and any error propagates to the caller.
 */
internal fun profileStrings(values: JSONArray): List<String> = List(values.length()) { values.getString(it) }

/**
 * Trims the value and returns "" when the source is null, the key is missing, or the text is
 * "null" in any case, so " NULL " gives "" and "  tea " gives "tea".
 */
internal fun profileText(source: JSONObject?, key: String): String =
  source?.optString(key)?.trim()?.takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()

/**
 * JvmName gives this overload its own JVM name, since both overloads have the same JVM signature.
 * Entries are trimmed, blanks and "null" strings are dropped, and a null array gives an empty
 * list.
 */
@JvmName("profileStringsOrEmpty")
internal fun profileStrings(values: JSONArray?): List<String> {
  if (values == null) return emptyList()
  return buildList {
    for (index in 0 until values.length()) {
      values.optString(index).trim()
        .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        ?.let(::add)
    }
  }
}

/**
 * Returns the first non-blank argument unchanged and untrimmed, or "" if there is none: ("", " ",
 * "x") gives "x".
 */
internal fun firstProfileText(vararg values: String): String =
  values.firstOrNull { it.isNotBlank() }.orEmpty()
