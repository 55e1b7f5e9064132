/*
 * Saves the app appearance mode as small versioned JSON in an encrypted blob store, and both
 * writes confirm their result by reading it back through load.
 */
package cn.fenroren.okichat.android

import kotlin.text.Charsets
import org.json.JSONObject

class AndroidAppAppearanceStore(
    private val encryptedStore: EncryptedBlobStore,
) {
    /**
     * Returns null when nothing is stored, the payload is unreadable, the schema differs or no
     * mode matches the stored raw value.
     */
    fun load(): AndroidAppearanceMode? {
        return runCatching {
            val payload = encryptedStore.read(STORAGE_KEY) ?: return@runCatching null
            val json = JSONObject(String(payload, Charsets.UTF_8))
            require(json.getInt("schemaVersion") == SCHEMA_VERSION)
            AndroidAppearanceMode.entries.firstOrNull {
                it.rawValue == json.getString("appearanceMode")
            }
        }.getOrNull()
    }

    fun save(mode: AndroidAppearanceMode): Boolean {
        val payload = JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("appearanceMode", mode.rawValue)
            .toString()
            .toByteArray(Charsets.UTF_8)
        // True only when the verified write succeeds and load then returns the same mode.
        return encryptedStore.writeVerified(STORAGE_KEY, payload) && load() == mode
    }

    fun clear(): Boolean {
        // True only when removal reports success and nothing readable remains under the key.
        return encryptedStore.remove(STORAGE_KEY) && load() == null
    }

    private companion object {
        const val SCHEMA_VERSION = 1
        const val STORAGE_KEY = "application-appearance:v1"
    }
}
