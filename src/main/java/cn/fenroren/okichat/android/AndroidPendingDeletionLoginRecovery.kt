/*
 * Bundles a cancel ticket with purge timing, a message and an account identifier.
 */
package cn.fenroren.okichat.android

data class AndroidPendingDeletionLoginRecovery(
    val cancelTicket: String,
    val scheduledPurgeAt: String,
    val remainingSeconds: Int,
    val message: String,
    val accountIdentifier: String
)
