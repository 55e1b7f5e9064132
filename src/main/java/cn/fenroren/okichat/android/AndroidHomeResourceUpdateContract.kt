/*
 * Builds update details for a role from an asset registry and decides whether prepared components
 * differ from the registry or from each other. Each registry check looks up the role and then its
 * face asset set, and a missing entry in either step ends with null or false.
 */
package cn.fenroren.okichat.android

internal object AndroidHomeResourceUpdateContract {
    const val FALLBACK_SUMMARY = "更新角色模型、表情资源和互动调度基线。"

    /**
     * The size adds the model and face component bytes and is clamped so it never drops below
     * zero; for example, 300 plus 200 gives 500.
     */
    fun info(roleId: String, registry: AndroidAssetRegistry): AndroidHomeResourceUpdateInfo? {
        val role = registry.roles[roleId] ?: return null
        val face = registry.faceAssetSets[role.faceAssetSetId] ?: return null
        return AndroidHomeResourceUpdateInfo(
            version = role.resourceVersion,
            sizeBytes = (role.model.component.sizeBytes + face.component.sizeBytes).coerceAtLeast(0L),
            summary = registry.releaseNotesSummary ?: FALLBACK_SUMMARY
        )
    }

    fun updateAvailable(
        active: AndroidPreparedRoleComponents?,
        roleId: String,
        registry: AndroidAssetRegistry
    ): Boolean {
        val role = registry.roles[roleId] ?: return false
        val face = registry.faceAssetSets[role.faceAssetSetId] ?: return false
        // An update is reported when nothing is prepared yet, or when the role, resource version,
        // model version, face set id or face version differs.
        return active == null ||
            active.roleId != roleId ||
            active.resourceVersion != role.resourceVersion ||
            active.model.version != role.model.component.version ||
            active.face.assetSetId != face.assetSetId ||
            active.face.version != face.component.version
    }

    /**
     * Both sides must be non-null, and files compare by canonical path, so two spellings of one
     * location still match.
     */
    fun sameComponents(
        left: AndroidPreparedRoleComponents?,
        right: AndroidPreparedRoleComponents?
    ): Boolean =
        left != null &&
            right != null &&
            left.roleId == right.roleId &&
            left.resourceVersion == right.resourceVersion &&
            left.model.version == right.model.version &&
            left.model.modelFile.canonicalFile == right.model.modelFile.canonicalFile &&
            left.face.assetSetId == right.face.assetSetId &&
            left.face.version == right.face.version &&
            left.face.root.canonicalFile == right.face.root.canonicalFile
}
