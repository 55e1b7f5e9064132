/*
 * Persists one farewell memory per account in an encrypted blob store, as a versioned JSON record
 * with a two-step state. stage writes a normalized memory as ARMED, markReady promotes it to READY
 * when the profile id matches, and loadReady returns only READY memories. Each write is confirmed
 * by reading the record back and comparing it. read returns null on any parse, version, account or
 * normalization mismatch.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONObject

private enum class AndroidFarewellPersistenceState {
    ARMED,
    READY,
}

class AndroidFarewellMemoryStore(
    private val encryptedStore: EncryptedBlobStore,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) {
    fun stage(memory: AndroidFarewellMemory): Boolean {
        val normalized = AndroidFarewellMemoryContract.normalized(memory) ?: return false
        val existing = read(normalized.accountId)
        // A READY record for the same profile is left as it is, so staging again cannot demote it
        // to ARMED; an ARMED record or a different profile is overwritten.
        if (existing?.state == AndroidFarewellPersistenceState.READY &&
            existing.memory.profileId == normalized.profileId
        ) return true
        return write(
            AndroidFarewellRecord(
                memory = normalized,
                state = AndroidFarewellPersistenceState.ARMED,
                updatedAtEpochMillis = nowEpochMillis(),
            )
        )
    }

    fun markReady(accountId: String, profileId: String): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        val existing = read(normalizedAccountId) ?: return false
        // The argument is compared as given, without normalization, against the stored profile id.
        if (existing.memory.profileId != profileId) return false
        if (existing.state == AndroidFarewellPersistenceState.READY) return true
        return write(
            existing.copy(
                state = AndroidFarewellPersistenceState.READY,
                updatedAtEpochMillis = nowEpochMillis(),
            )
        )
    }

    fun loadReady(accountId: String): AndroidFarewellMemory? {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return null
        val record = read(normalizedAccountId)
        return record?.takeIf { it.state == AndroidFarewellPersistenceState.READY }?.memory
    }

    fun armedProfileId(accountId: String): String? {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return null
        val record = read(normalizedAccountId)
        // takeIf tests the record state, not the profile id, so this returns the profile id only
        // while the record is ARMED, and null for READY or missing records.
        return record?.memory?.profileId.takeIf {
            record?.state == AndroidFarewellPersistenceState.ARMED
        }
    }

    fun clear(accountId: String): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        val key = storageKey(normalizedAccountId)
        // Removal counts only if the key then reads back as null.
        return encryptedStore.remove(key) && encryptedStore.read(key) == null
    }

    private fun write(record: AndroidFarewellRecord): Boolean {
        val payload = JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("accountId", record.memory.accountId)
            .put("profileId", record.memory.profileId)
            .put("okiName", record.memory.okiName)
            .put("memoryLines", JSONArray(record.memory.memoryLines))
            .put("finalLine", record.memory.finalLine)
            .put("hasRemainingOki", record.memory.hasRemainingOki)
            .put("state", record.state.name.lowercase())
            .put("updatedAtEpochMillis", record.updatedAtEpochMillis)
        val key = storageKey(record.memory.accountId)
        // The write only counts if the stored record reads back unchanged.
        return encryptedStore.writeVerified(key, payload.toString().toByteArray()) &&
            read(record.memory.accountId) == record
    }

    private fun read(accountId: String): AndroidFarewellRecord? {
        // Any exception from parsing, a missing key or an unknown state name becomes null, the
        // same as an absent record.
        return runCatching {
            val bytes = encryptedStore.read(storageKey(accountId)) ?: return null
            val json = JSONObject(String(bytes))
            if (json.getInt("schemaVersion") != SCHEMA_VERSION) return null
            // Rejects a record under this key whose embedded account id differs.
            if (json.getString("accountId") != accountId) return null
            val memoryLines = json.getJSONArray("memoryLines")
            // Stored fields go through the same normalization as staging, so a record that no
            // longer normalizes is treated as absent.
            val memory = AndroidFarewellMemoryContract.normalized(
                AndroidFarewellMemory(
                    accountId = accountId,
                    profileId = json.getString("profileId"),
                    okiName = json.getString("okiName"),
                    memoryLines = List(memoryLines.length()) { memoryLines.getString(it) },
                    finalLine = json.getString("finalLine"),
                    hasRemainingOki = json.getBoolean("hasRemainingOki"),
                )
            ) ?: return null
            // write stores the state in lowercase, and it is uppercased here to match the enum
            // names.
            AndroidFarewellRecord(
                memory = memory,
                state = AndroidFarewellPersistenceState.valueOf(
                    json.getString("state").uppercase()
                ),
                updatedAtEpochMillis = json.getLong("updatedAtEpochMillis"),
            )
        }.getOrNull()
    }

    private data class AndroidFarewellRecord(
        val memory: AndroidFarewellMemory,
        val state: AndroidFarewellPersistenceState,
        val updatedAtEpochMillis: Long,
    )

    private companion object {
        private const val SCHEMA_VERSION = 1

        /**
         * Each account id maps to its own key, so different accounts never share a record.
         */
        fun storageKey(accountId: String): String = "farewell-memory:$accountId"
    }
}
