/*
 * Prepares the 3D role resources a restore needs, either for one role or for every role in a
 * staged snapshot. Both entry points check roles against AndroidRoleCatalog before any network
 * work, then fetch the asset registry once and hand it to the role preparer. prepare walks the
 * roles one at a time through prepareNext, where each completion callback starts the next role and
 * a map of results is built up. Any failure code ends the chain through onComplete. Child progress
 * is rescaled into a single overall fraction.
 */
package cn.fenroren.okichat.android

internal class AndroidRestoreResourcePreparer(
    private val registryService: AndroidAssetRegistryServing,
    private val rolePreparer: AndroidRoleResourcePreparing,
) {
    fun prepareSingleRole(
        roleId: String,
        onProgress: (Double, String) -> Unit = { _, _ -> },
        onComplete: (AndroidPreparedRoleOutcome) -> Unit,
    ) {
        // An unknown role fails at once, so the registry is never fetched for it.
        if (roleId !in AndroidRoleCatalog.roleIds) {
            onComplete(AndroidPreparedRoleOutcome.Failure("RESTORE_UNSUPPORTED_ROLE"))
            return
        }
        onProgress(0.04, "正在准备常用角色 3D 形象")
        // The role preparer's progress is clamped and mapped into 0.05 to 0.97; for example, 0.5
        // becomes 0.05 + 0.46 = 0.51.
        registryService.fetch { registryOutcome ->
            when (registryOutcome) {
                is AndroidAssetRegistryOutcome.Failure -> onComplete(AndroidPreparedRoleOutcome.Failure(registryOutcome.code))
                is AndroidAssetRegistryOutcome.Success -> rolePreparer.prepareRole(
                    roleId = roleId,
                    registry = registryOutcome.registry,
                    onProgress = { progress, title ->
                        onProgress((0.05 + progress.coerceIn(0.0, 1.0) * 0.92).coerceIn(0.0, 1.0), title)
                    },
                    onComplete = onComplete,
                )
            }
        }
    }

    fun prepare(
        stage: AndroidDurableRestoreStage,
        onProgress: (Double, String) -> Unit = { _, _ -> },
        onComplete: (AndroidRestoreResourceOutcome) -> Unit,
    ) {
        // The primary profile id must be present and must match one of the profile snapshots, or
        // the source counts as incomplete.
        val primaryId = stage.snapshotBundle.accountSnapshot.primaryProfileId
            ?: return onComplete(AndroidRestoreResourceOutcome.Failure("RESTORE_SOURCE_INCOMPLETE"))
        val primary = stage.snapshotBundle.profileSnapshots.firstOrNull { it.profileId == primaryId }
            ?: return onComplete(AndroidRestoreResourceOutcome.Failure("RESTORE_SOURCE_INCOMPLETE"))
        // The set merges profiles that share a role. An empty set, or any role missing from the
        // catalog, is rejected before the fetch.
        val roles = stage.snapshotBundle.profileSnapshots.map { it.roleId }.toSet()
        if (roles.isEmpty() || roles.any { it !in AndroidRoleCatalog.roleIds })
            return onComplete(AndroidRestoreResourceOutcome.Failure("RESTORE_UNSUPPORTED_ROLE"))
        // Primary role first, then the remaining roles in sorted order.
        val ordered = listOf(primary.roleId) + roles.filter { it != primary.roleId }.sorted()
        onProgress(0.02, "正在读取3D资源清单")
        // prepareNext returns blank primary fields, so a success is copied here with the primary
        // profile and role filled in.
        registryService.fetch { registryOutcome ->
            when (registryOutcome) {
                is AndroidAssetRegistryOutcome.Failure -> onComplete(AndroidRestoreResourceOutcome.Failure(registryOutcome.code))
                is AndroidAssetRegistryOutcome.Success -> prepareNext(
                    ordered = ordered,
                    index = 0,
                    registry = registryOutcome.registry,
                    completed = emptyMap(),
                    onProgress = onProgress,
                    onComplete = { outcome ->
                        when (outcome) {
                            is AndroidRestoreResourceOutcome.Failure -> onComplete(outcome)
                            is AndroidRestoreResourceOutcome.Success ->
                                onComplete(
                                    AndroidRestoreResourceOutcome.Success(
                                        outcome.resources.copy(primaryProfileId = primaryId, primaryRoleId = primary.roleId),
                                    ),
                                )
                        }
                    },
                )
            }
        }
    }

    /**
     * Recurses once per role in order, adding each role's components to an immutable map. The
     * first failure stops the chain without touching later roles.
     */
    private fun prepareNext(
        ordered: List<String>,
        index: Int,
        registry: AndroidAssetRegistry,
        completed: Map<String, AndroidPreparedRoleComponents>,
        onProgress: (Double, String) -> Unit,
        onComplete: (AndroidRestoreResourceOutcome) -> Unit,
    ) {
        // Past the last role, reports the accumulated map with the registry's releaseVersion; the
        // caller fills in the primary fields.
        if (index >= ordered.size) {
            onComplete(
                AndroidRestoreResourceOutcome.Success(
                    AndroidPreparedRestoreResources(
                        releaseVersion = registry.releaseVersion,
                        primaryProfileId = "",
                        primaryRoleId = "",
                        componentsByRoleId = completed,
                    ),
                ),
            )
            return
        }
        val role = ordered[index]
        // Each role gets an equal slice of 0.04 to 0.98. With 3 roles, index 1 and progress 0.5,
        // the value is 0.04 + (1/3 + 0.5/3) × 0.94 = 0.51.
        val total = ordered.size.coerceAtLeast(1)
        val base = index.toDouble() / total
        rolePreparer.prepareRole(
            roleId = role,
            registry = registry,
            onProgress = { progress, title ->
                onProgress((0.04 + (base + progress.coerceIn(0.0, 1.0) / total) * 0.94).coerceIn(0.0, 1.0), title)
            },
        ) { outcome ->
            when (outcome) {
                is AndroidPreparedRoleOutcome.Failure -> onComplete(AndroidRestoreResourceOutcome.Failure(outcome.code))
                is AndroidPreparedRoleOutcome.Success -> prepareNext(
                    ordered, index + 1, registry, completed + (role to outcome.components), onProgress, onComplete,
                )
            }
        }
    }
}
