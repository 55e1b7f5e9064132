/*
 * Keeps one emotion record per account and profile in an encrypted blob store as versioned JSON.
 * Every operation reads the current record and falls back to a default state when the record is
 * missing or fails validation. It then derives a new state through AndroidOkiEmotionContract and
 * writes it back. A write counts as persisted only when the blob store confirms it and a fresh
 * read returns an equal state. Time comes from the injected clock, so decay can be tested with
 * fixed instants.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

internal class AndroidOkiEmotionStore(
    private val encryptedStore: EncryptedBlobStore,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() }
) {

    // Falls back to the default 70 when the record is missing or invalid, or the ids are unusable.
    fun storedEnergy(accountId: String, profileId: String): Double =
        read(accountId, profileId)?.energy ?: AndroidOkiEmotionContract.DEFAULT_ENERGY

    fun snapshot(accountId: String, profileId: String): AndroidOkiEmotionState? = read(accountId, profileId)

    // True when a valid record already exists, which is left untouched, or when the given state
    // was written and verified; an unreadable record counts as absent and is overwritten.
    fun restoreIfAbsent(accountId: String, profileId: String, state: AndroidOkiEmotionState): Boolean =
        read(accountId, profileId) != null || persist(accountId, profileId, state).persisted

    fun loadAndDecay(accountId: String, profileId: String): AndroidOkiEmotionUpdate {
        val now = nowEpochMillis()
        val current = read(accountId, profileId) ?: AndroidOkiEmotionState()
        // With no stored timestamp, the state is only stamped with now and saved; no decay is
        // applied.
        val previous = current.lastInteractionAtEpochMillis
            ?: return persist(accountId, profileId, current.copy(lastInteractionAtEpochMillis = now))
        val decay = AndroidOkiEmotionContract.inactivityDecay((now - previous).coerceAtLeast(0L))
        // Under an hour idle nothing is written; persisted is true because this branch is reached
        // only with a record read back from storage.
        if (decay <= 0.0) return AndroidOkiEmotionUpdate(current, persisted = true)
        // The timestamp moves to now so the same idle span is not charged again; for example 70
        // after 13 hours becomes 58.
        return persist(
            accountId,
            profileId,
            current.copy(
                energy = (current.energy - decay).coerceIn(0.0, 100.0),
                lastInteractionAtEpochMillis = now
            )
        )
    }

    fun recordUser(
        accountId: String,
        profileId: String,
        text: String,
        hasAttachment: Boolean
    ): AndroidOkiEmotionUpdate {
        val now = nowEpochMillis()
        val current = read(accountId, profileId) ?: AndroidOkiEmotionState()
        // Decay pending since the last interaction is applied before the user's delta; a missing
        // timestamp means no decay.
        val decay = current.lastInteractionAtEpochMillis?.let {
            AndroidOkiEmotionContract.inactivityDecay((now - it).coerceAtLeast(0L))
        } ?: 0.0
        val decayed = (current.energy - decay).coerceIn(0.0, 100.0)
        return persist(
            accountId,
            profileId,
            AndroidOkiEmotionState(
                energy = AndroidOkiEmotionContract.adjusted(
                    decayed,
                    AndroidOkiEmotionContract.userDelta(text, hasAttachment)
                ),
                lastInteractionAtEpochMillis = now
            )
        )
    }

    // Energy is kept and only the timestamp moves, so later decay is measured from the reply.
    fun recordReply(accountId: String, profileId: String): AndroidOkiEmotionUpdate {
        val current = read(accountId, profileId) ?: AndroidOkiEmotionState()
        return persist(
            accountId,
            profileId,
            current.copy(lastInteractionAtEpochMillis = nowEpochMillis())
        )
    }

    fun recordCallConnected(accountId: String, profileId: String): AndroidOkiEmotionUpdate {
        val current = read(accountId, profileId) ?: AndroidOkiEmotionState()
        return persist(
            accountId,
            profileId,
            AndroidOkiEmotionState(
                energy = AndroidOkiEmotionContract.adjusted(current.energy, 0.5),
                lastInteractionAtEpochMillis = nowEpochMillis()
            )
        )
    }

    fun adjust(accountId: String, profileId: String, delta: Double): AndroidOkiEmotionUpdate {
        val current = read(accountId, profileId) ?: AndroidOkiEmotionState()
        return persist(
            accountId,
            profileId,
            current.copy(energy = AndroidOkiEmotionContract.adjusted(current.energy, delta))
        )
    }

    /**
     * Adopts the given energy. An existing timestamp is kept; only a missing
     * one is set to now.
     */
    fun applyServerEnergy(
        accountId: String,
        profileId: String,
        energy: Double
    ): AndroidOkiEmotionUpdate {
        val current = read(accountId, profileId) ?: AndroidOkiEmotionState()
        return persist(
            accountId,
            profileId,
            current.copy(
                energy = energy.coerceIn(0.0, 100.0),
                lastInteractionAtEpochMillis = current.lastInteractionAtEpochMillis ?: nowEpochMillis()
            )
        )
    }

    fun clear(accountId: String, profileId: String): Boolean {
        val key = storageKey(accountId, profileId) ?: return false
        if (!encryptedStore.remove(key)) return false
        // Success also requires that reading the key afterwards finds nothing.
        return encryptedStore.read(key) == null
    }

    private fun persist(
        accountId: String,
        profileId: String,
        state: AndroidOkiEmotionState
    ): AndroidOkiEmotionUpdate {
        val key = storageKey(accountId, profileId)
            ?: return AndroidOkiEmotionUpdate(state, persisted = false)
        val normalized = state.copy(energy = state.energy.coerceIn(0.0, 100.0))
        val root = JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("accountId", normalizeAccountId(accountId))
            .put("profileId", profileId)
            .put("energy", normalized.energy)
        normalized.lastInteractionAtEpochMillis?.let { root.put("lastInteractionAtEpochMillis", it) }
        // The round trip relies on data-class equality, so any difference in the reread energy or
        // timestamp reports false.
        val persisted = encryptedStore.writeVerified(key, root.toString().toByteArray(Charsets.UTF_8)) &&
            read(accountId, profileId) == normalized
        return AndroidOkiEmotionUpdate(normalized, persisted)
    }

    // Any parse error, missing field or failed check is caught by runCatching and yields null, so
    // corrupt or mismatched records read as absent.
    private fun read(accountId: String, profileId: String): AndroidOkiEmotionState? = runCatching {
        val normalizedAccount = normalizeAccountId(accountId) ?: return null
        if (profileId.isBlank()) return null
        val key = storageKey(normalizedAccount, profileId) ?: return null
        val bytes = encryptedStore.read(key) ?: return null
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        check(root.getInt("schemaVersion") == SCHEMA_VERSION)
        check(root.getString("accountId") == normalizedAccount)
        check(root.getString("profileId") == profileId)
        val energy = root.getDouble("energy")
        check(energy.isFinite() && energy in 0.0..100.0)
        // optLong yields 0 for a missing key, so a timestamp needs both the key present and a
        // positive value.
        val timestamp = root.optLong("lastInteractionAtEpochMillis")
        AndroidOkiEmotionState(
            energy = energy,
            lastInteractionAtEpochMillis = timestamp
                .takeIf { root.has("lastInteractionAtEpochMillis") && it > 0 }
        )
    }.getOrNull()

    private fun storageKey(accountId: String, profileId: String): String? {
        val normalizedAccount = normalizeAccountId(accountId) ?: return null
        if (profileId.isBlank()) return null
        return "oki-emotion:$normalizedAccount:$profileId"
    }

    companion object {
        private const val SCHEMA_VERSION = 1
    }
}
