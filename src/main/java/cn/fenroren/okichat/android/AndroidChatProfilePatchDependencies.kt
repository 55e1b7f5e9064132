package cn.fenroren.okichat.android

/**
 * Dependency bundle for account-scoped chat profile patches.
 *
 * The patch store keeps its own [accountId], independent of other chat state.
 */
data class AndroidChatProfilePatchDependencies(
    val accountId: String,
    val store: AndroidChatProfilePatchStore,
    val onChanged: () -> Unit,
)
