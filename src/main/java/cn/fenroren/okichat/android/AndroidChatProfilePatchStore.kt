/*
 * Keeps per-account, per-profile lists of chat profile patches as one JSON bundle each in an
 * encrypted blob store, keyed by the normalized account id and the profile id. The public methods
 * read through load, which returns an empty list whenever a bundle is missing, malformed or fails
 * any check. New patches come from appendFromUserText: it extracts candidates from user text,
 * drops ones already stored, trims to a cap and writes through save. Save writes, then checks the
 * write by loading it back, and restores the previous bytes if that check fails.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Encrypted account-scoped storage for chat profile patches.
 *
 * Each account/profile pair is stored as one JSON bundle in the encrypted blob store.
 */
class AndroidChatProfilePatchStore(
    private val encryptedStore: EncryptedBlobStore,
) {
    /** Returns patches for the account/profile pair. Failures are treated as no local patches. */
    fun load(
        accountId: String,
        profileId: String,
    ): List<AndroidChatProfilePatch> {
        // Any exception in this block, including the failed checks and JSON errors below, makes
        // the whole call return an empty list instead of throwing.
        return runCatching {
            val normalizedAccountId = normalizeAccountId(accountId) ?: return emptyList()
            if (!validProfileId(profileId)) return emptyList()
            val bytes = encryptedStore.read(storageKey(normalizedAccountId, profileId)) ?: return emptyList()
            val root = JSONObject(bytes.toString(Charsets.UTF_8))
            // The bundle must match the schema version and both ids it was requested under, so a
            // bundle stored under another key is rejected.
            check(root.getInt("schemaVersion") == SCHEMA_VERSION)
            check(root.getString("accountId") == normalizedAccountId)
            check(root.getString("profileId") == profileId)
            val values = root.getJSONArray("patches")
            (0 until values.length())
                .map { index -> decode(values.getJSONObject(index), profileId) }
                .sortedBy(AndroidChatProfilePatch::createdAtEpochMillis)
        }.getOrDefault(emptyList())
    }

    /**
     * Parses one user message and appends only newly accepted lightweight memories.
     * The default profile is never patched.
     */
    fun appendFromUserText(
        accountId: String,
        profile: AndroidChatProfile,
        userText: String,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): AndroidChatProfilePatchMutation {
        // The profile whose id equals DEFAULT_PROFILE_ID gets NoChange before any extraction or
        // storage access.
        if (profile.profileId == DEFAULT_PROFILE_ID) return AndroidChatProfilePatchMutation.NoChange
        val extracted =
            AndroidChatProfilePatchContract.extract(
                userText = userText,
                profileId = profile.profileId,
                ambientCatchphrase = AndroidChatProfilePatchContract.currentCatchphrase(profile),
                nowEpochMillis = nowEpochMillis,
            )
        if (extracted.isEmpty()) return AndroidChatProfilePatchMutation.NoChange
        val normalizedAccountId =
            normalizeAccountId(accountId)
                ?: return AndroidChatProfilePatchMutation.Failure("PROFILE_PATCH_ACCOUNT_INVALID")
        // Because load hides failures, an unreadable existing bundle counts as empty here, and the
        // save below replaces it with only the new patches.
        val existing = load(normalizedAccountId, profile.profileId)
        // Duplicates are judged by the target and value pair alone; ids, reasons and timestamps
        // are ignored.
        val seen = existing.mapTo(mutableSetOf()) { it.target to it.value }
        val newlyAccepted = extracted.filter { (it.target to it.value) !in seen }
        // When every extracted patch already exists, the result is Saved with an empty list rather
        // than NoChange.
        if (newlyAccepted.isEmpty()) return AndroidChatProfilePatchMutation.Saved(emptyList())
        // New patches go after the existing ones, which load sorts by creation time, so the oldest
        // are dropped first. For example, 118 stored plus 5 new gives 123, and the first 3 are cut
        // to keep 120.
        val merged = (existing + newlyAccepted).takeLast(MAX_PATCHES)
        if (!save(normalizedAccountId, profile.profileId, merged)) {
            return AndroidChatProfilePatchMutation.Failure("PROFILE_PATCH_WRITE_FAILED")
        }
        return AndroidChatProfilePatchMutation.Saved(newlyAccepted)
    }

    /** Applies this store's patches over the given profile. */
    fun apply(
        accountId: String,
        profile: AndroidChatProfile,
    ): AndroidChatProfile {
        return AndroidChatProfilePatchContract.apply(profile, load(accountId, profile.profileId))
    }

    /** Returns the distinct stored avoid-phrase values. */
    fun avoidPhrases(
        accountId: String,
        profileId: String,
    ): List<String> {
        return load(accountId, profileId)
            .filter { it.target == AndroidChatProfilePatchTarget.AVOID_PHRASE }
            .map(AndroidChatProfilePatch::value)
            .distinct()
    }

    /** Deletes one account/profile bundle; success requires that nothing can be read back afterwards. */
    fun remove(
        accountId: String,
        profileId: String,
    ): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        if (!validProfileId(profileId)) return false
        val removed = encryptedStore.remove(storageKey(normalizedAccountId, profileId))
        // The removal must succeed and a reload must return nothing. Since load also returns
        // nothing on unreadable data, a leftover that cannot be decoded still counts as removed.
        return removed && load(normalizedAccountId, profileId).isEmpty()
    }

    private fun save(
        accountId: String,
        profileId: String,
        patches: List<AndroidChatProfilePatch>,
    ): Boolean {
        val bytes =
            JSONObject()
                .put("schemaVersion", SCHEMA_VERSION)
                .put("accountId", accountId)
                .put("profileId", profileId)
                .put("patches", JSONArray(patches.map(::encode)))
                .toString()
                .toByteArray(Charsets.UTF_8)
        val key = storageKey(accountId, profileId)
        // The old bytes are captured before the write so they can be restored if verification
        // fails.
        val previous = encryptedStore.read(key)?.copyOf()
        // Roll back to the previous bundle when the write cannot be verified by reading it back.
        if (!encryptedStore.writeVerified(key, bytes) || load(accountId, profileId) != patches) {
            // With no earlier bundle, rollback deletes the key; otherwise it rewrites the old
            // bytes. Either way the result of the rollback call is not checked.
            if (previous == null) encryptedStore.remove(key) else encryptedStore.writeVerified(key, previous)
            return false
        }
        return true
    }

    private fun encode(patch: AndroidChatProfilePatch): JSONObject {
        return JSONObject()
            .put("id", patch.id)
            .put("profileId", patch.profileId)
            .put("target", patch.target.wireValue)
            .put("value", patch.value)
            .put("sourceUserText", patch.sourceUserText)
            .put("reason", patch.reason)
            .put("createdAtEpochMillis", patch.createdAtEpochMillis)
    }

    private fun decode(
        value: JSONObject,
        expectedProfileId: String,
    ): AndroidChatProfilePatch {
        val patch =
            AndroidChatProfilePatch(
                id = value.getString("id"),
                profileId = value.getString("profileId").also { check(it == expectedProfileId) },
                target =
                    AndroidChatProfilePatchTarget.entries.first {
                        // An unknown wire value makes first throw, and that in turn empties the
                        // entire load result, not just this patch.
                        it.wireValue == value.getString("target")
                    },
                value = value.getString("value"),
                sourceUserText = value.getString("sourceUserText"),
                reason = value.getString("reason"),
                createdAtEpochMillis = value.getLong("createdAtEpochMillis"),
            )
        // Each decoded patch must pass the contract's own validity check, or the bundle is treated
        // as empty.
        check(AndroidChatProfilePatchContract.valid(patch))
        return patch
    }

    private fun validProfileId(value: String): Boolean {
        // Accepts non-blank ids of at most 160 characters.
        return value.isNotBlank() && value.length <= 160
    }

    private fun storageKey(
        accountId: String,
        profileId: String,
    ): String {
        // Account a1 and profile p2 give the key chat-profile-patches:a1:p2.
        return "chat-profile-patches:$accountId:$profileId"
    }

    private companion object {
        const val DEFAULT_PROFILE_ID = "xiaoning"

        const val SCHEMA_VERSION = 1
        /**
         * The upper limit on patches kept in one bundle, enforced by takeLast in
         * appendFromUserText.
         */
        const val MAX_PATCHES = 120
    }
}
