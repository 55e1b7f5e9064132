/*
 * Reads an avatar loadout manifest from JSON and checks it. parseJson only requires every key to
 * be present and every slot and bind-mode key to be known. The schema string and the safety of
 * identifiers and paths are checked separately by validatePaths, which callers must run after
 * parsing. Safe names keep each segment within a fixed character set and rule out absolute paths
 * and '.' or '..' segments.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AvatarLoadoutManifestV1(
    val schema: String,
    val roleId: String,
    val rigVersion: String,
    val baseRigPath: String,
    val items: List<AvatarLoadoutSlotEntry>,
) {
    /**
     * Returns false at the first failed check: wrong schema, an unsafe role or rig version, an
     * unsafe base path, or any item with an unsafe field. A null socket name is allowed, and an
     * empty item list passes.
     */
    fun validatePaths(): Boolean {
        if (schema != EXPECTED_SCHEMA) return false
        if (!isSafeIdentifier(roleId) || !isSafeIdentifier(rigVersion)) return false
        if (!isSafeRelativePath(baseRigPath)) return false
        return items.all { item ->
            isSafeIdentifier(item.itemId) &&
                isSafeIdentifier(item.version) &&
                isSafeRelativePath(item.relativePath) &&
                (item.socketName == null || isSafeIdentifier(item.socketName))
        }
    }

    companion object {
        const val EXPECTED_SCHEMA = "okichat.avatar_loadout.v1"
        val SAFE_IDENTIFIER_REGEX = Regex("^[A-Za-z0-9._-]+$")

        fun parseJson(raw: String): AvatarLoadoutManifestV1? {
            // A malformed document, a missing key, a wrong type, or an unknown slot or bind mode
            // throws inside runCatching. The whole manifest then becomes null rather than a
            // partial result.
            return runCatching {
                val root = JSONObject(raw)
                val slots = root.getJSONArray("items")
                AvatarLoadoutManifestV1(
                    schema = root.getString("schema"),
                    roleId = root.getString("role_id"),
                    rigVersion = root.getString("rig_version"),
                    baseRigPath = root.getString("base_rig_path"),
                    items = (0 until slots.length()).map { index ->
                        val entry = slots.getJSONObject(index)
                        // A missing or blank socket_name is stored as null.
                        AvatarLoadoutSlotEntry(
                            slot = requireNotNull(AvatarAttachmentSlot.fromWireKey(entry.getString("slot"))),
                            bindMode = requireNotNull(AvatarAttachmentBindMode.fromWireKey(entry.getString("bind_mode"))),
                            itemId = entry.getString("item_id"),
                            version = entry.getString("version"),
                            relativePath = entry.getString("relative_path"),
                            socketName = entry.optString("socket_name", "").ifBlank { null },
                        )
                    },
                )
            }.getOrNull()
        }

        /**
         * The regex alone accepts '.' and '..', so both are excluded here to stop a segment from
         * naming the current or parent directory. For example, 'v1.2' passes and 'a/b' fails.
         */
        fun isSafeIdentifier(value: String): Boolean {
            return value.isNotEmpty() &&
                value != "." &&
                value != ".." &&
                value.matches(SAFE_IDENTIFIER_REGEX)
        }

        // Relative, slash-separated path whose every segment is a safe identifier.
        fun isSafeRelativePath(path: String): Boolean {
            if (path.isBlank()) return false
            if (path.startsWith('/') || path.startsWith('\\') || path.contains('\\')) return false
            // 'a//b' and 'a/' both split into an empty segment, and isSafeIdentifier rejects it.
            return path.split('/').all(::isSafeIdentifier)
        }
    }
}
