/*
 * Stores voice settings for each account and profile as a JSON record in an encrypted blob store,
 * keyed by the normalized account id and the profile id. `load` returns the normalized defaults
 * when an id is invalid, when no record exists, or when parsing or validation fails. `save`
 * validates the settings, writes them and reads them back through `load`. If either the write or
 * the read-back fails, `save` restores the bytes that were there before.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

class AndroidVoiceSettingsStore(
    private val encryptedStore: EncryptedBlobStore,
) {
    fun load(accountId: String, profileId: String, defaults: AndroidVoiceSettings): AndroidVoiceSettings {
        // A null from `normalizeAccountId` ends the load with the normalized defaults.
        val normalizedAccountId = normalizeAccountId(accountId) ?: return defaults.normalized()
        if (!validProfileId(profileId)) return defaults.normalized()
        // Any JSON exception or failed `check` inside this block yields the normalized defaults.
        return runCatching {
            val bytes = encryptedStore.read(storageKey(normalizedAccountId, profileId)) ?: return defaults.normalized()
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            // The record must carry this schema version and the exact ids it is read for, so a
            // record that does not match its key is rejected.
            check(root.getInt("schemaVersion") == SCHEMA_VERSION)
            check(root.getString("accountId") == normalizedAccountId)
            check(root.getString("profileId") == profileId)
            val contract = AndroidVoiceSettings(
                systemVoiceId = AndroidSystemVoiceCatalog.normalizeLegacyVoiceId(root.getString("systemVoiceId")),
                voiceSpeed = root.getDouble("voiceSpeed"),
                cloneVoiceEnabled = root.getBoolean("cloneVoiceEnabled"),
                cloneVoiceName = root.getString("cloneVoiceName"),
                instantResponseEnabled = root.optBoolean("instantResponseEnabled", true),
            ).normalized()
            check(AndroidVoiceSettingsContract.validationMessage(contract) == null)
            contract
        }.getOrElse { defaults.normalized() }
    }

    fun save(accountId: String, profileId: String, value: AndroidVoiceSettings): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        if (!validProfileId(profileId)) return false
        if (AndroidVoiceSettingsContract.validationMessage(value) != null) return false
        val settings = value.normalized()
        val root = JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("accountId", normalizedAccountId)
            .put("profileId", profileId)
            .put("systemVoiceId", settings.systemVoiceId)
            .put("voiceSpeed", settings.voiceSpeed)
            .put("instantResponseEnabled", settings.instantResponseEnabled)
            .put("cloneVoiceEnabled", settings.cloneVoiceEnabled)
            .put("cloneVoiceName", settings.cloneVoiceName)
        val storageKey = storageKey(normalizedAccountId, profileId)
        // The prior bytes are copied before writing so a failure can put them back. Null means
        // there was no record, and rollback then removes the key.
        val previous = encryptedStore.read(storageKey)?.copyOf()
        if (!encryptedStore.writeVerified(storageKey, root.toString().toByteArray(Charsets.UTF_8))) {
            restorePrevious(storageKey, previous)
            return false
        }
        // Reads the record back through `load` and compares it with the normalized settings. A
        // mismatch rolls back and reports failure.
        if (load(normalizedAccountId, profileId, settings) != settings) {
            restorePrevious(storageKey, previous)
            return false
        }
        return true
    }

    fun remove(accountId: String, profileId: String): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        if (!validProfileId(profileId)) return false
        return encryptedStore.remove(storageKey(normalizedAccountId, profileId))
    }

    private fun restorePrevious(storageKey: String, previous: ByteArray?) {
        if (previous == null) {
            encryptedStore.remove(storageKey)
        } else {
            encryptedStore.writeVerified(storageKey, previous)
        }
    }

    private fun storageKey(accountId: String, profileId: String): String = "voice-settings:$accountId:$profileId"
    /**
     * A profile id must be non-blank and at most 160 characters long.
     */
    private fun validProfileId(value: String): Boolean = !value.isBlank() && value.length <= 160

    private companion object {
        const val SCHEMA_VERSION = 1
    }
}
