/*
 * Outcomes of deleting a published profile: an updated account, removal of the last profile, an
 * already-applied case carrying a possibly null primary profile id, or a failure code.
 */
package cn.fenroren.okichat.android

sealed interface AndroidPublishedProfileDeletionResult {
    data class Updated(val account: AndroidPublishedAccount) : AndroidPublishedProfileDeletionResult
    data object RemovedLastProfile : AndroidPublishedProfileDeletionResult
    data class AlreadyApplied(val primaryProfileId: String?) : AndroidPublishedProfileDeletionResult
    data class Failure(val code: String) : AndroidPublishedProfileDeletionResult
}
