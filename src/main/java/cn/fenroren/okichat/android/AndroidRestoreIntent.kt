/*
 * Restore status plus an optional intent id, ticket and manifest.
 */
package cn.fenroren.okichat.android

data class AndroidRestoreIntent(
    val restoreStatus: String,
    val restoreIntentId: String?,
    val restoreTicket: String?,
    val manifest: AndroidRestoreManifest?
)
