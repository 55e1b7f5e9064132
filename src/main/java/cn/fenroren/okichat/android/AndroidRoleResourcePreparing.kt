package cn.fenroren.okichat.android

interface AndroidRoleResourcePreparing {
    /**
     * Prepare the role's resources and deliver the final outcome.
     */
    fun prepareRole(
        roleId: String,
        registry: AndroidAssetRegistry,
        onComplete: (AndroidPreparedRoleOutcome) -> Unit,
    )

    /**
     * Prepare resources while reporting progress when the implementation has it.
     */
    fun prepareRole(
        roleId: String,
        registry: AndroidAssetRegistry,
        onProgress: (Double, String) -> Unit,
        onComplete: (AndroidPreparedRoleOutcome) -> Unit,
    ) {
        // This default drops onProgress, so callers get only the final outcome unless overridden.
        prepareRole(roleId, registry, onComplete)
    }
}
