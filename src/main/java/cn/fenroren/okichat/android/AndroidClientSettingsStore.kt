package cn.fenroren.okichat.android

import org.json.JSONObject

/**
 * Per-account client settings kept in the encrypted blob store. A save only counts as
 * successful once the written value is read back unchanged.
 */
class AndroidClientSettingsStore(
    private val encryptedStore: EncryptedBlobStore
) {
    companion object {
        /** Prefix of the per-account marker of the one-shot consent defaults migration. */
        const val CONSENT_DEFAULTS_MIGRATION_KEY = "okichat.account.consent.defaultsOn.v1.applied"
        private const val SCHEMA_VERSION = 1
        private const val MAX_PROFILE_ID_LENGTH = 160
    }

    fun load(accountId: String, defaults: AndroidClientSettings): AndroidClientSettings {
        val normalized = normalizeAccountId(accountId)
        return runCatching {
            // This return leaves load directly. A null normalized id yields defaults.
            if (normalized == null) return defaults
            val raw = encryptedStore.read(storageKey(normalized)) ?: return defaults
            val json = JSONObject(String(raw, Charsets.UTF_8))
            // A blob with another schema version or another account id throws here, as does any
            // parse error, and getOrDefault turns that into defaults.
            check(json.getInt("schemaVersion") == SCHEMA_VERSION)
            check(json.getString("accountId") == normalized)
            val rawProfileOverrides = json.optJSONObject("profileMemoryWrites") ?: JSONObject()
            // Stored per-profile entries are layered over the defaults' entries. Invalid ids are
            // skipped instead of failing the load.
            val baseOverrides = defaults.profileMemoryWrites.toMutableMap()
            rawProfileOverrides.keys().forEach { id ->
                if (validProfileId(id) && rawProfileOverrides.has(id)) baseOverrides[id] = rawProfileOverrides.getBoolean(id)
            }
            AndroidClientSettings(
                memoryConsent = json.optBoolean("memoryConsent", defaults.memoryConsent),
                voiceConsent = json.optBoolean("voiceConsent", defaults.voiceConsent),
                analyticsConsent = json.optBoolean("analyticsConsent", defaults.analyticsConsent),
                appearanceMode = AndroidAppearanceMode.fromRawValue(
                    json.optString("appearanceMode", defaults.appearanceMode.rawValue)
                ),
                profileMemoryWrites = baseOverrides.toMap()
            )
        }.getOrDefault(defaults)
    }

    fun save(accountId: String, settings: AndroidClientSettings): Boolean {
        val normalized = normalizeAccountId(accountId) ?: return false
        // Load drops invalid ids, so the read-back could never match. The whole save is rejected
        // up front.
        if (settings.profileMemoryWrites.keys.any { !validProfileId(it) }) return false
        val profileOverrides = JSONObject()
        settings.profileMemoryWrites.toSortedMap().forEach { (id, enabled) -> profileOverrides.put(id, enabled) }
        val data = JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("accountId", normalized)
            .put("memoryConsent", settings.memoryConsent)
            .put("voiceConsent", settings.voiceConsent)
            .put("analyticsConsent", settings.analyticsConsent)
            .put("appearanceMode", settings.appearanceMode.rawValue)
            .put("profileMemoryWrites", profileOverrides)
            .toString()
            .toByteArray(Charsets.UTF_8)
        if (!encryptedStore.writeVerified(storageKey(normalized), data)) return false
        // Read back and compare semantically instead of trusting the write.
        return load(normalized, settings) == settings
    }

    fun removeProfile(accountId: String, profileId: String): Boolean {
        val normalized = normalizeAccountId(accountId) ?: return false
        if (!validProfileId(profileId)) return false
        // With no stored blob there is no override to remove, so this reports success without
        // writing.
        if (encryptedStore.read(storageKey(normalized)) == null) return true
        // An unreadable blob loads as these empty defaults, so the check below returns true
        // without rewriting it.
        val settings = load(normalized, AndroidClientSettings())
        if (!settings.profileMemoryWrites.containsKey(profileId)) return true
        return save(normalized, settings.copy(profileMemoryWrites = settings.profileMemoryWrites - profileId))
    }

    /**
     * One-time, account-scoped migration. When the marker is absent, memory / voice / analytics
     * consent are switched on and saved, then the marker is written. Once the marker exists the
     * stored settings are loaded unchanged, so later opt-outs are preserved.
     *
     * @return the settings the caller should adopt (migrated, or loaded if the migration is done
     * or its save failed).
     */
    fun applyConsentDefaultsOnMigrationIfNeeded(
        accountId: String,
        defaults: AndroidClientSettings
    ): AndroidClientSettings {
        val normalized = normalizeAccountId(accountId) ?: return defaults
        val migrationKey = consentMigrationKey(normalized)
        // The marker exists, so the migration already ran and the stored settings, including later
        // opt-outs, are returned.
        if (encryptedStore.read(migrationKey) != null) {
            return load(normalized, defaults)
        }
        val loaded = load(normalized, defaults)
        val migrated = loaded.copy(
            memoryConsent = true, voiceConsent = true, analyticsConsent = true
        )
        // On a failed save the marker is not written, so the next call retries the migration.
        if (!save(normalized, migrated)) return loaded
        encryptedStore.writeVerified(migrationKey, "1".toByteArray(Charsets.UTF_8))
        return migrated
    }

    private fun storageKey(accountId: String) = "client-settings:$accountId"
    /**
     * For example, account "acc1" gives the constant followed by ":acc1".
     */
    private fun consentMigrationKey(accountId: String) = "$CONSENT_DEFAULTS_MIGRATION_KEY:$accountId"
    /**
     * Blank or whitespace-only ids are rejected. A 160-character id is valid; 161 is not.
     */
    private fun validProfileId(profileId: String) = profileId.isNotBlank() && profileId.length <= MAX_PROFILE_ID_LENGTH
}
