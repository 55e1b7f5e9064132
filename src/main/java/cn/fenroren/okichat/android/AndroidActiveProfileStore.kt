/*
 * Keeps each account's chosen profile id as a small versioned JSON record in an encrypted blob
 * store, under one key per normalized account id. The select method writes the record and then
 * reads it back through resolve. The resolve method discards any record whose schema version or
 * account id doesn't match. The clear method deletes the record.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

class AndroidActiveProfileStore(
    private val encryptedStore: EncryptedBlobStore,
) {
    // 以本机记录的选择为准；本机没有可用记录时回退到 fallbackProfileId。
    fun resolve(
        accountId: String,
        availableProfileIds: Set<String>,
        fallbackProfileId: String
    ): String? {
        // An account id that normalizes to null yields null before storage is read.
        val normalizedAccountId = normalizeAccountId(accountId) ?: return null

        val localProfileId = runCatching {
            encryptedStore.read(storageKey(normalizedAccountId))?.let { bytes ->
                val json = JSONObject(bytes.toString(Charsets.UTF_8))
                // A parse error, a missing field or a failed check is caught by runCatching and
                // becomes null, so the fallback is used.
                check(json.getInt("schemaVersion") == SCHEMA_VERSION)
                check(json.getString("accountId") == normalizedAccountId)
                json.getString("profileId")
            }
        }.getOrNull()?.takeIf { it in availableProfileIds }
        // An unavailable fallback returns null only when no usable stored choice exists.
        return localProfileId ?: fallbackProfileId.takeIf { it in availableProfileIds }
    }

    fun select(
        accountId: String,
        profileId: String,
        availableProfileIds: Set<String>
    ): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        // Unavailable ids are refused before anything is written.
        if (profileId !in availableProfileIds) return false
        val bytes = JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("accountId", normalizedAccountId)
            .put("profileId", profileId)
            .toString()
            .toByteArray(Charsets.UTF_8)
        return encryptedStore.writeVerified(storageKey(normalizedAccountId), bytes) &&
            resolve(normalizedAccountId, availableProfileIds, profileId) == profileId
    }

    fun clear(accountId: String): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        return encryptedStore.remove(storageKey(normalizedAccountId))
    }

    companion object {
        private const val SCHEMA_VERSION = 1

        /**
         * For example, account abc is stored under active-profile:abc.
         */
        private fun storageKey(accountId: String): String = "active-profile:$accountId"
    }
}
