/*
 * Keeps at most one pending profile id per normalized account as an encrypted JSON record under
 * "birth-landing:" plus that account id. stage writes the record, consume removes it only when the
 * profile matches, and clear removes it unconditionally. Writes and removals are confirmed by
 * reading back through pendingProfileId, which returns null for any record that fails to parse or
 * fails the checks.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

internal class AndroidBirthLandingStore(private val encryptedStore: EncryptedBlobStore) {
    fun stage(accountId: String, profileId: String): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        if (!AndroidAccountManagementContract.validProfileId(profileId)) return false
        val bytes = JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("accountId", normalizedAccountId)
            .put("profileId", profileId)
            .toString()
            .toByteArray()
        // Success needs both the verified write and a read-back returning this same profile id.
        return encryptedStore.writeVerified(storageKey(normalizedAccountId), bytes) &&
            pendingProfileId(normalizedAccountId) == profileId
    }

    // Any unreadable or mismatching record is treated as no pending profile.
    fun pendingProfileId(accountId: String): String? = runCatching {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return null
        val raw = encryptedStore.read(storageKey(normalizedAccountId)) ?: return null
        val record = JSONObject(raw.decodeToString())
        // A record with another schema version, or one stored under another account's key, throws
        // here and reads as null.
        check(record.getInt("schemaVersion") == SCHEMA_VERSION)
        check(record.getString("accountId") == normalizedAccountId)
        val profileId = record.getString("profileId")
        profileId.takeIf(AndroidAccountManagementContract::validProfileId)
    }.getOrNull()

    fun consume(accountId: String, profileId: String): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        // If the record is absent or names another profile, this returns false and leaves storage
        // untouched.
        if (pendingProfileId(normalizedAccountId) != profileId) return false
        return encryptedStore.remove(storageKey(normalizedAccountId)) &&
            pendingProfileId(normalizedAccountId) == null
    }

    fun clear(accountId: String): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        return encryptedStore.remove(storageKey(normalizedAccountId))
    }

    private companion object {
        const val SCHEMA_VERSION = 1

        fun storageKey(accountId: String): String = "birth-landing:$accountId"
    }
}
