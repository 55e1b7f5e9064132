/*
 * Records one account profile's deletion state, optional deletion id, cleanup flag and optional
 * authoritative snapshot.
 */
package cn.fenroren.okichat.android

data class AndroidProfileDeletionJournal(
    val accountId: String,
    val profileId: String,
    val state: AndroidProfileDeletionJournalState,
    val deletionId: String?,
    val providerCleanupComplete: Boolean,
    val authoritativeSnapshot: AndroidDeletionAccountSnapshot?,
)
