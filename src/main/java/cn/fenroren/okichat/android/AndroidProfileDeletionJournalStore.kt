/*
 * Persists at most one encrypted profile-deletion journal per normalized account as a JSON blob,
 * so a deletion can be picked up again later. arm creates the journal in REQUEST_RESULT_UNKNOWN,
 * markTombstoned rewrites it after the server acknowledges, and clear removes it. Every write is
 * confirmed by reading the blob back, and any blob that fails validation on read counts as no
 * journal.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

internal class AndroidProfileDeletionJournalStore(
    private val encryptedStore: EncryptedBlobStore,
) {
    /**
     * Any exception, missing key, failed check or unknown state inside runCatching yields null, so
     * a corrupt or other-schema blob reads exactly like an absent journal.
     */
    fun load(accountId: String): AndroidProfileDeletionJournal? = runCatching {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return null
        val bytes = encryptedStore.read(storageKey(normalizedAccountId)) ?: return null
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        check(json.getInt("schemaVersion") == SCHEMA_VERSION)
        check(json.getString("accountId") == normalizedAccountId)
        val profileId = json.getString("profileId")
        check(AndroidAccountManagementContract.validProfileId(profileId))
        val state = AndroidProfileDeletionJournalState.fromWireValue(json.getString("state"))
            ?: error("invalid deletion journal state")
        val snapshot = json.optJSONObject("authoritativeSnapshot")?.let { node ->
            AndroidDeletionAccountSnapshot(
                revision = node.getInt("revision"),
                digest = node.getString("digest"),
                primaryProfileId = node.optString("primaryProfileId").takeUnless {
                    // write stores a missing primary profile as JSONObject.NULL, which optString
                    // returns as the text "null"; this maps that value, and an absent or blank
                    // one, back to null.
                    it.isBlank() || it == "null"
                },
            )
        }
        // write stores a null deletionId as an empty string, so a blank value reads back as null
        // and the round-trip check in write compares equal.
        AndroidProfileDeletionJournal(
            accountId = normalizedAccountId,
            profileId = profileId,
            state = state,
            deletionId = json.optString("deletionId").takeIf { it.isNotBlank() },
            providerCleanupComplete = json.optBoolean("providerCleanupComplete"),
            authoritativeSnapshot = snapshot,
        )
    }.getOrNull()

    /**
     * Repeating the call for the same profile is harmless: an existing journal for it, in any
     * state, is left untouched and reported as success, while a journal for another profile
     * returns false.
     */
    fun arm(accountId: String, profileId: String): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        if (!AndroidAccountManagementContract.validProfileId(profileId)) return false
        val existing = load(normalizedAccountId)
        if (existing != null) return existing.profileId == profileId
        return write(
            AndroidProfileDeletionJournal(
                accountId = normalizedAccountId,
                profileId = profileId,
                state = AndroidProfileDeletionJournalState.REQUEST_RESULT_UNKNOWN,
                deletionId = null,
                providerCleanupComplete = false,
                authoritativeSnapshot = null,
            ),
        )
    }

    fun markTombstoned(
        accountId: String,
        profileId: String,
        acknowledgement: AndroidProfileDeletionAcknowledgement,
    ): Boolean {
        // Only an existing journal for the same profile can be tombstoned; a missing or mismatched
        // one returns false without writing.
        val current = load(accountId) ?: return false
        if (current.profileId != profileId) return false
        // The receipt's deletion id and the snapshot replace the stored ones only when present,
        // but providerCleanupComplete is always overwritten.
        return write(
            current.copy(
                state = AndroidProfileDeletionJournalState.TOMBSTONED,
                deletionId = acknowledgement.receipt?.deletionId ?: current.deletionId,
                providerCleanupComplete = acknowledgement.providerCleanupComplete,
                authoritativeSnapshot = acknowledgement.accountSnapshot
                    ?: current.authoritativeSnapshot,
            ),
        )
    }

    fun clear(accountId: String): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        // Success needs both the removal and a follow-up load that finds no valid journal.
        return encryptedStore.remove(storageKey(normalizedAccountId)) &&
            load(normalizedAccountId) == null
    }

    /**
     * Success needs the verified store write and a reload that compares equal to value, so any
     * field load cannot reproduce exactly makes every write report false.
     */
    private fun write(value: AndroidProfileDeletionJournal): Boolean {
        val node = JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("accountId", value.accountId)
            .put("profileId", value.profileId)
            .put("state", value.state.wireValue)
            .put("deletionId", value.deletionId ?: "")
            .put("providerCleanupComplete", value.providerCleanupComplete)
            .apply {
                value.authoritativeSnapshot?.let { snapshot ->
                    put(
                        "authoritativeSnapshot",
                        JSONObject()
                            .put("revision", snapshot.revision)
                            .put("digest", snapshot.digest)
                            .put(
                                "primaryProfileId",
                                snapshot.primaryProfileId ?: JSONObject.NULL,
                            ),
                    )
                }
            }
        return encryptedStore.writeVerified(
            storageKey(value.accountId),
            node.toString().toByteArray(Charsets.UTF_8),
        ) && load(value.accountId) == value
    }

    private companion object {
        const val SCHEMA_VERSION = 1

        /**
         * The key holds only the normalized account id, which limits the store to one journal per
         * account.
         */
        fun storageKey(accountId: String): String = "profile-deletion-journal:$accountId"
    }
}
