/*
 * Server answer to a deletion request: an acknowledgement to journal and apply, or a failure.
 */
package cn.fenroren.okichat.android

sealed interface AndroidProfileDeletionOutcome {
    data class Tombstoned(
        val value: AndroidProfileDeletionAcknowledgement,
    ) : AndroidProfileDeletionOutcome

    data class Failure(
        val value: AndroidAccountManagementFailure,
    ) : AndroidProfileDeletionOutcome
}
