/*
 * Holds an account deletion status with nullable request, purge and countdown details.
 */
package cn.fenroren.okichat.android

data class AndroidAccountDeletionStatusPayload(
    val status: String,
    val requestId: String?,
    val requestedAt: String?,
    val scheduledPurgeAt: String?,
    val remainingSeconds: Int?,
)
