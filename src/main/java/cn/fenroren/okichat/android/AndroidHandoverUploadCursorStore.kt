/*
 * Persists one cursor per account as a versioned JSON blob in an encrypted store, keyed by the
 * normalized account id. save validates the cursor, writes it, then reads it back through load to
 * confirm it. load returns the cursor only when its digest matches. Read paths return null instead
 * of throwing.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

class AndroidHandoverUploadCursorStore(
    private val encryptedStore: EncryptedBlobStore
) {
    /**
     * A stored cursor whose digest differs yields null, the same as having no cursor.
     */
    fun load(accountId: String, sourceDigest: String): AndroidHandoverUploadCursor? =
        loadLatest(accountId)?.takeIf { it.sourceDigest == sourceDigest }

    fun loadLatest(accountId: String): AndroidHandoverUploadCursor? = runCatching {
        val normalizedId = normalizeAccountId(accountId) ?: return null
        val item = encryptedStore.read(storageKey(normalizedId)) ?: return null
        val json = JSONObject(String(item, Charsets.UTF_8))
        // Rejects blobs from another schema version, and blobs whose recorded id differs from the
        // normalized id used as the key.
        if (json.getInt("schemaVersion") != SCHEMA_VERSION || json.getString("accountId") != normalizedId) return null
        val revisionsJson = json.getJSONObject("profileRevisions")
        // Each revision must be positive; a failed check throws, and runCatching turns that into
        // null for the whole cursor.
        val revisions = revisionsJson.keys().asSequence().associateWith { itemKey ->
            revisionsJson.getInt(itemKey).also { check(it > 0) }
        }
        AndroidHandoverUploadCursor(
            normalizedId,
            json.getString("sourceDigest").also { check(it.isNotBlank()) },
            revisions,
            json.getInt("accountRevision").also { check(it > 0) }
        )
    }.getOrNull()

    fun save(cursor: AndroidHandoverUploadCursor): Boolean {
        val normalizedId = normalizeAccountId(cursor.accountId) ?: return false
        // Applies the same limits load checks, so an invalid cursor is never written.
        if (cursor.sourceDigest.isBlank() || cursor.accountRevision <= 0 ||
            cursor.profileRevisions.any { it.key.isBlank() || it.value <= 0 }) return false
        val json = JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("accountId", normalizedId)
            .put("sourceDigest", cursor.sourceDigest)
            .put("profileRevisions", JSONObject(cursor.profileRevisions))
            .put("accountRevision", cursor.accountRevision)
        // Succeeds only if the stored cursor reads back identical to what was written.
        return encryptedStore.writeVerified(storageKey(normalizedId), json.toString().toByteArray()) &&
            load(normalizedId, cursor.sourceDigest) == cursor.copy(accountId = normalizedId)
    }

    fun clear(accountId: String): Boolean {
        val normalizedId = normalizeAccountId(accountId) ?: return false
        // Removal counts as done only if the key then reads back as null.
        return encryptedStore.remove(storageKey(normalizedId)) &&
            encryptedStore.read(storageKey(normalizedId)) == null
    }

    private companion object {
        const val SCHEMA_VERSION = 1

        fun storageKey(accountId: String) = "handover-upload-cursor:$accountId"
    }
}
