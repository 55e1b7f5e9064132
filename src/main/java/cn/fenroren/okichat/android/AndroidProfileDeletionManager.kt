/*
 * Drives deletion of one profile so that it can survive interruption, using the journal as the
 * record of progress. The journal is armed before the server request, marked tombstoned once the
 * server acknowledges, and cleared only after the published account store and the local cleaner
 * have applied the deletion. The caller learns the result through onComplete: Pending while work
 * remains and the journal is kept for another try, or Applied. resume re-enters the same path from
 * whatever state the journal holds.
 */
package cn.fenroren.okichat.android

internal class AndroidProfileDeletionManager(
    private val repository: AndroidProfileDeletionServing,
    private val journalStore: AndroidProfileDeletionJournalStore,
    private val publishedStore: AndroidPublishedAccountStore,
    private val localCleaner: AndroidDeletedProfileLocalServing,
) : AndroidProfileDeletionHandling {
    override fun deleteProfile(
        accountId: String,
        profileId: String,
        deviceName: String,
        onComplete: (AndroidManagedProfileDeletionOutcome) -> Unit,
    ) {
        val normalizedAccountId = normalizeAccountId(accountId)
        // Bad input is refused before anything is journaled or sent to the server.
        if (
            normalizedAccountId == null ||
            !AndroidAccountManagementContract.validProfileId(profileId)
        ) {
            onComplete(
                AndroidManagedProfileDeletionOutcome.Pending(
                    "删除请求未能安全记录，本机档案已保留。",
                ),
            )
            return
        }
        val existing = journalStore.load(normalizedAccountId)
        if (existing != null) {
            // A journal for another profile blocks this request until that deletion is finished
            // and its journal cleared.
            if (existing.profileId != profileId) {
                onComplete(
                    AndroidManagedProfileDeletionOutcome.Pending(
                        "另一个删除请求尚未完成，本机档案已保留。",
                    ),
                )
                return
            }
            // The server already acknowledged this deletion, so no request is sent; only the local
            // steps are retried with the saved acknowledgement data.
            if (existing.state == AndroidProfileDeletionJournalState.TOMBSTONED) {
                applyLocalDeletion(
                    accountId = normalizedAccountId,
                    profileId = profileId,
                    providerCleanupComplete = existing.providerCleanupComplete,
                    authoritativeSnapshot = existing.authoritativeSnapshot,
                    onComplete = onComplete,
                )
                return
            }
        } else if (!journalStore.arm(normalizedAccountId, profileId)) {
            onComplete(
                AndroidManagedProfileDeletionOutcome.Pending(
                    "删除请求未能安全记录，本机档案已保留。",
                ),
            )
            return
        }
        // Reached with a freshly armed journal or one still in REQUEST_RESULT_UNKNOWN; in the
        // latter case the request is sent again because its earlier result was never recorded.
        requestAndApply(normalizedAccountId, profileId, deviceName, onComplete)
    }

    override fun resume(
        accountId: String,
        deviceName: String,
        onComplete: (AndroidManagedProfileDeletionOutcome) -> Unit,
    ) {
        val normalizedAccountId = normalizeAccountId(accountId)
        val journal = normalizedAccountId?.let(journalStore::load)
        // Without a readable journal there is nothing to resume.
        if (normalizedAccountId == null || journal == null) {
            onComplete(AndroidManagedProfileDeletionOutcome.Pending("没有待续做的删除请求。"))
            return
        }
        if (journal.state == AndroidProfileDeletionJournalState.TOMBSTONED) {
            applyLocalDeletion(
                accountId = normalizedAccountId,
                profileId = journal.profileId,
                providerCleanupComplete = journal.providerCleanupComplete,
                authoritativeSnapshot = journal.authoritativeSnapshot,
                onComplete = onComplete,
            )
            return
        }
        // The profile comes from the journal, since the caller does not supply one here.
        requestAndApply(normalizedAccountId, journal.profileId, deviceName, onComplete)
    }

    private fun requestAndApply(
        accountId: String,
        profileId: String,
        deviceName: String,
        onComplete: (AndroidManagedProfileDeletionOutcome) -> Unit,
    ) {
        // A server failure leaves the journal in REQUEST_RESULT_UNKNOWN, so a later deleteProfile
        // or resume sends the request again.
        repository.deleteProfile(profileId, deviceName) { deletion ->
            when (deletion) {
                is AndroidProfileDeletionOutcome.Failure -> onComplete(
                    AndroidManagedProfileDeletionOutcome.Pending(
                        deletionFailureMessage(deletion.value),
                    ),
                )
                is AndroidProfileDeletionOutcome.Tombstoned -> {
                    // The tombstone is persisted before local data is touched; if that write fails
                    // the journal stays REQUEST_RESULT_UNKNOWN and the next attempt asks the
                    // server again rather than skipping it.
                    if (!journalStore.markTombstoned(accountId, profileId, deletion.value)) {
                        onComplete(
                            AndroidManagedProfileDeletionOutcome.Pending(
                                "服务端已受理删除，但本机尚未完成安全收敛，请重试。",
                            ),
                        )
                        return@deleteProfile
                    }
                    applyLocalDeletion(
                        accountId = accountId,
                        profileId = profileId,
                        providerCleanupComplete = deletion.value.providerCleanupComplete,
                        authoritativeSnapshot = deletion.value.accountSnapshot,
                        onComplete = onComplete,
                    )
                }
            }
        }
    }

    private fun applyLocalDeletion(
        accountId: String,
        profileId: String,
        providerCleanupComplete: Boolean,
        authoritativeSnapshot: AndroidDeletionAccountSnapshot?,
        onComplete: (AndroidManagedProfileDeletionOutcome) -> Unit,
    ) {
        // On Failure the tombstoned journal is kept, so a later attempt repeats only this local
        // step.
        when (val local = publishedStore.applyProfileDeletion(accountId, profileId, authoritativeSnapshot)) {
            is AndroidPublishedProfileDeletionResult.Failure -> onComplete(
                AndroidManagedProfileDeletionOutcome.Pending(
                    "服务端已确认删除，但本机档案同步暂未完成，请稍后重试。",
                ),
            )
            is AndroidPublishedProfileDeletionResult.Updated,
            AndroidPublishedProfileDeletionResult.RemovedLastProfile,
            is AndroidPublishedProfileDeletionResult.AlreadyApplied,
            -> {
                // Because of the short-circuit, a failed local clean keeps the journal, and
                // Applied is still reported with localCleanupComplete false.
                val cleanupSucceeded = localCleaner.clear(accountId, profileId, local) &&
                    journalStore.clear(accountId)
                onComplete(
                    AndroidManagedProfileDeletionOutcome.Applied(
                        nextPrimaryProfileId = when (local) {
                            is AndroidPublishedProfileDeletionResult.Updated -> local.account.primaryProfileId
                            is AndroidPublishedProfileDeletionResult.AlreadyApplied -> local.primaryProfileId
                            // Removing the last profile leaves no next primary; Failure is listed
                            // only to make this when exhaustive, as the enclosing branch never
                            // receives it.
                            AndroidPublishedProfileDeletionResult.RemovedLastProfile,
                            is AndroidPublishedProfileDeletionResult.Failure,
                            -> null
                        },
                        providerCleanupComplete = providerCleanupComplete,
                        localCleanupComplete = cleanupSucceeded,
                    ),
                )
            }
        }
    }

    /**
     * Two codes get fixed messages; any other code builds its message from failure.diagnostic
     * given a default phrase.
     */
    private fun deletionFailureMessage(failure: AndroidAccountManagementFailure): String =
        when (failure.code) {
            "DEVICE_BINDING_REVOKED" -> "本设备绑定已被撤销，请在当前在线设备上删除，本机档案已保留。"
            "ACCOUNT_SESSION_REPLACED" -> "账号已在其他设备活动，请在当前在线设备上删除，本机档案已保留。"
            else -> "${failure.diagnostic("删除请求未完成")}，本机档案已保留。"
        }
}
