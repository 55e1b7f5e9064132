/*
 * Resolves the resource components needed to create a role and reports them through a callback. An
 * unknown role id fails at once. A set already held in the active resource store is returned next,
 * without fetching anything. Otherwise the asset registry is fetched, and its registry is handed
 * to the role preparer, whose components are paired with the registry's release version. Failure
 * codes from either stage pass through unchanged.
 */
package cn.fenroren.okichat.android

class AndroidCreationResourcePreparer(
    private val registryService: AndroidAssetRegistryServing,
    private val rolePreparer: AndroidRoleResourcePreparing,
    private val activeResourceStore: AndroidActiveRoleResourceStore? = null
) {
    fun prepare(
        roleId: String,
        onComplete: (AndroidCreationResourceOutcome) -> Unit
    ) {
        // The catalog check comes first, so an unsupported role never reaches the store lookup or
        // the registry fetch.
        if (roleId !in AndroidRoleCatalog.roleIds) {
            onComplete(
                AndroidCreationResourceOutcome.Failure("CREATION_UNSUPPORTED_ROLE")
            )
            return
        }
        // When no store was given (the null default), this step is skipped. A stored set reports
        // its own resourceVersion as the release version, not a registry value.
        activeResourceStore?.load(roleId)?.let { components ->
            onComplete(
                AndroidCreationResourceOutcome.Success(
                    releaseVersion = components.resourceVersion,
                    components = components
                )
            )
            return
        }
        // The result comes back only inside these nested callbacks, so onComplete runs in whatever
        // context the registry service and the role preparer call back from.
        registryService.fetch { registryOutcome ->
            when (registryOutcome) {
                is AndroidAssetRegistryOutcome.Failure ->
                    onComplete(AndroidCreationResourceOutcome.Failure(registryOutcome.code))
                is AndroidAssetRegistryOutcome.Success ->
                    rolePreparer.prepareRole(roleId, registryOutcome.registry) { roleOutcome ->
                        when (roleOutcome) {
                            is AndroidPreparedRoleOutcome.Failure ->
                                onComplete(AndroidCreationResourceOutcome.Failure(roleOutcome.code))
                            is AndroidPreparedRoleOutcome.Success ->
                                onComplete(
                                    AndroidCreationResourceOutcome.Success(
                                        releaseVersion = registryOutcome.registry.releaseVersion,
                                        components = roleOutcome.components
                                    )
                                )
                        }
                    }
            }
        }
    }
}
