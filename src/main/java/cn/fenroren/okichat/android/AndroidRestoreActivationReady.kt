/*
 * Carries the identifiers that activate compares against the durable stage before the server call.
 */
package cn.fenroren.okichat.android

data class AndroidRestoreActivationReady(
    val accountId: String,
    val restoreIntentId: String,
    val restoreTicket: String,
    val primaryProfileId: String,
    val primaryRoleId: String,
    val restoreVaultId: String? = null,
)
