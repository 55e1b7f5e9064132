/*
 * A sealed set of three outcomes, so a when over it needs branches for Success with account
 * details, PendingDeletion with cancel ticket and purge timing, and Failure with a message.
 */
package cn.fenroren.okichat.android

sealed interface UnifiedAuthSessionOutcome {
    data class Success(
        val accountId: String,
        val maskedContact: String?,
        val displayName: String?
    ) : UnifiedAuthSessionOutcome

    data class PendingDeletion(
        val cancelTicket: String,
        val scheduledPurgeAt: String,
        val remainingSeconds: Int,
        val message: String,
        val accountIdentifier: String
    ) : UnifiedAuthSessionOutcome

    data class Failure(
        val message: String,
        val errorCode: String? = null
    ) : UnifiedAuthSessionOutcome
}
