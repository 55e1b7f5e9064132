/*
 * Stores one creation stage per account as JSON in an encrypted blob store, keyed by the
 * normalized account id. persist validates its input and writes a CONTRACT_STAGED stage;
 * markFirstFrameReady moves a stored stage to FIRST_FRAME_READY. Both methods read the stage back
 * after writing and return it only if it loads cleanly. load throws away any blob that fails to
 * parse, has another schema or account, or no longer validates.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

class AndroidCreationStageStore(
    private val encryptedStore: EncryptedBlobStore,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis
) {
    fun persist(
        accountId: String,
        creatorDisplayName: String,
        compiled: AndroidCompiledBirthContract
    ): AndroidDurableCreationStage? {
        // An account id that normalizeAccountId rejects yields null, so nothing is written.
        val normalizedAccountId = normalizeAccountId(accountId) ?: return null
        // The name is stored trimmed, so "  Ann " becomes "Ann", and a name that is blank or only
        // whitespace is rejected.
        val trimmedName = creatorDisplayName.trim().takeIf { it.isNotBlank() } ?: return null
        if (!AndroidBirthContractCompiler.validate(compiled)) return null
        val stage = AndroidDurableCreationStage(
            schemaVersion = SCHEMA_VERSION,
            accountId = normalizedAccountId,
            creatorDisplayName = trimmedName,
            compiled = compiled,
            state = AndroidCreationStageState.CONTRACT_STAGED,
            updatedAtEpochMillis = nowEpochMillis()
        )
        if (!write(stage)) return null
        // Reading the stage back shows that the stored blob passes every check in load and still
        // holds this profileId; if not, the caller gets null even when the write reported success.
        return load(normalizedAccountId)?.takeIf { it.compiled.profileId == compiled.profileId }
    }

    fun markFirstFrameReady(accountId: String, expectedProfileId: String): AndroidDurableCreationStage? {
        val current = load(accountId) ?: return null
        if (current.compiled.profileId != expectedProfileId) return null
        // Only a staged or already-ready stage may advance; calling again on a ready stage
        // rewrites it with a fresh timestamp.
        if (current.state !in setOf(AndroidCreationStageState.CONTRACT_STAGED, AndroidCreationStageState.FIRST_FRAME_READY)) return null
        val updated = current.copy(
            state = AndroidCreationStageState.FIRST_FRAME_READY,
            updatedAtEpochMillis = nowEpochMillis()
        )
        if (!write(updated)) return null
        return load(accountId)
            ?.takeIf { it.state == AndroidCreationStageState.FIRST_FRAME_READY && it.compiled.profileId == expectedProfileId }
    }

    /**
     * Any exception, such as malformed JSON, a missing key, an unknown state wire value (first
     * throws) or a failed check, becomes null through runCatching.
     */
    fun load(accountId: String): AndroidDurableCreationStage? = runCatching {
        val normalized = normalizeAccountId(accountId) ?: return@runCatching null
        val raw = encryptedStore.read(storageKey(normalized)) ?: return@runCatching null
        val json = JSONObject(raw.toString(Charsets.UTF_8))
        // An unknown role id returns null directly instead of throwing.
        val role = AndroidRoleCatalog.option(json.getString("roleId")) ?: return@runCatching null
        val compiled = AndroidCompiledBirthContract(
            profileId = json.getString("profileId"),
            role = role,
            contract = json.getJSONObject("contract"),
            profileSettings = json.getJSONObject("profileSettings"),
            conversationId = json.getString("conversationId")
        )
        AndroidDurableCreationStage(
            schemaVersion = json.getInt("schemaVersion"),
            accountId = json.getString("accountId"),
            creatorDisplayName = json.getString("creatorDisplayName"),
            compiled = compiled,
            state = AndroidCreationStageState.entries.first { it.wireValue == json.getString("state") },
            updatedAtEpochMillis = json.getLong("updatedAtEpochMillis")
        ).also {
            // Rejects a blob whose schema is not exactly SCHEMA_VERSION, or whose stored accountId
            // differs from the normalized key it was read under.
            check(it.schemaVersion == SCHEMA_VERSION && it.accountId == normalized)
            check(AndroidBirthContractCompiler.validate(compiled))
        }
    }.getOrNull()

    fun remove(accountId: String): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        return encryptedStore.remove(storageKey(normalizedAccountId))
    }

    private fun write(stage: AndroidDurableCreationStage): Boolean {
        val json = JSONObject()
            .put("schemaVersion", stage.schemaVersion)
            .put("accountId", stage.accountId)
            .put("creatorDisplayName", stage.creatorDisplayName)
            .put("profileId", stage.compiled.profileId)
            .put("roleId", stage.compiled.role.roleId)
            .put("contract", stage.compiled.contract)
            .put("profileSettings", stage.compiled.profileSettings)
            .put("conversationId", stage.compiled.conversationId)
            .put("state", stage.state.wireValue)
            .put("updatedAtEpochMillis", stage.updatedAtEpochMillis)
            .toString()
        // stage.accountId is already normalized, so this key matches the one load and remove
        // derive.
        return encryptedStore.writeVerified(storageKey(stage.accountId), json.toByteArray(Charsets.UTF_8))
    }

    companion object {
        private const val SCHEMA_VERSION = 1

        /**
         * Prefixing the key keeps creation stages apart from other entries that may share the same
         * encrypted store.
         */
        private fun storageKey(accountId: String): String = "creation-stage:$accountId"
    }
}
