/*
 * Models the possible results of an account deletion action as a closed set of cases, so a `when`
 * over them can cover every case.
 */
package cn.fenroren.okichat.android

sealed interface AndroidAccountDeletionActionOutcome {
    data class Scheduled(
        val payload: AndroidAccountDeletionStatusPayload,
    ) : AndroidAccountDeletionActionOutcome

    data class Completed(
        val message: String,
    ) : AndroidAccountDeletionActionOutcome

    data class Cancelled(
        val message: String,
        val accountId: String? = null,
    ) : AndroidAccountDeletionActionOutcome

    /**
     * remainingSeconds and message are nullable, so readers must handle both being absent.
     */
    data class Finalized(
        val purged: Boolean,
        val remainingSeconds: Int?,
        val message: String?,
    ) : AndroidAccountDeletionActionOutcome

    /**
     * errorCode defaults to null when callers give only a message.
     */
    data class Failure(
        val message: String,
        val errorCode: String? = null,
    ) : AndroidAccountDeletionActionOutcome
}
