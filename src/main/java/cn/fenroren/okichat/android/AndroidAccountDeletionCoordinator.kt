/*
 * Coordinates the client side of account deletion. It holds Compose-observable state for a pending
 * deletion, a login recovery, a busy flag and an error message, and it persists the pending
 * deletion as JSON in private shared preferences. Each network action calls DeviceAuthRepository
 * with a callback and posts the result back to the main looper before changing state. Depending on
 * the server's answer, the app shows a countdown, wipes all local data and notifies the event bus
 * and the caller, or drops the saved state. On launch it reloads the saved state, checks the
 * server, and finalizes the deletion if the countdown has already run out.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object AndroidAccountDeletionCoordinator {
    /**
     * Preferences file for the saved pending state. It is opened by load, present,
     * clearLocalPendingState and the fallback branch of applyServerStatus.
     */
    private const val PREFS_NAME = "okichat.accountDeletion.pending.v1"

    private const val KEY_STATE = "pending_state_json"

    /**
     * Keeps finalizeWhenCountdownReachesZero to one request per countdown. It is reset by
     * presentPendingDeletion, by clearLocalPendingState, and by any finalize result other than a
     * purge. It is not Compose state, so the UI never observes it.
     */
    private var hasFinalizedCurrentRequest: Boolean = false

    /**
     * Repository callbacks are posted through this handler so that the Compose state below is only
     * changed on the main thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    var activePendingDeletion by mutableStateOf<AndroidPendingAccountDeletionState?>(null)
        private set

    var pendingLoginRecovery by mutableStateOf<AndroidPendingDeletionLoginRecovery?>(null)
        private set

    /**
     * Set before a repository request and cleared in its posted callback. Every public action
     * except the launch sync returns early while it is true.
     */
    var isBusy by mutableStateOf(false)
        private set

    var statusErrorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Returns without changes when nothing is saved. If fromJson yields null, the current
     * activePendingDeletion is left as it is rather than cleared.
     */
    fun loadPersistedPendingStateIfAny(context: Context) {
        val preferences =
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = preferences.getString(KEY_STATE, null) ?: return
        AndroidPendingAccountDeletionState.fromJson(raw)?.let { activePendingDeletion = it }
    }

    /**
     * Resets the finalize guard so a later expiry can finalize again. commit() writes
     * synchronously, so the state is on disk when this returns.
     */
    fun presentPendingDeletion(context: Context, state: AndroidPendingAccountDeletionState) {
        activePendingDeletion = state
        statusErrorMessage = null
        hasFinalizedCurrentRequest = false
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_STATE, state.toJson())
            .commit()
    }

    /**
     * Clears any earlier error. It does not touch the pending deletion or the saved JSON.
     */
    fun presentLoginRecovery(recovery: AndroidPendingDeletionLoginRecovery) {
        statusErrorMessage = null
        pendingLoginRecovery = recovery
    }

    fun clearPendingLoginRecovery() {
        pendingLoginRecovery = null
    }

    /**
     * Resets every field, including the finalize guard, and removes the saved JSON. Used after a
     * successful cancel and at launch when no session credential is stored.
     */
    fun clearLocalPendingState(context: Context) {
        activePendingDeletion = null
        pendingLoginRecovery = null
        isBusy = false
        statusErrorMessage = null
        hasFinalizedCurrentRequest = false
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_STATE)
            .commit()
    }

    /**
     * Maps a server status string onto local state. Active statuses rebuild the countdown, and
     * terminal statuses (failed_retryable included) wipe all local data. Any other string, unknown
     * ones included, drops only the pending deletion and its saved copy; login recovery, the busy
     * flag and the error are left untouched.
     */
    fun applyServerStatus(
        context: Context,
        payload: AndroidAccountDeletionStatusPayload,
        accountIdentifier: String?,
        onPurgedSession: () -> Unit,
    ) {
        // A missing requestId becomes "pending" and a missing remainingSeconds becomes a
        // 300-second fallback. The raw, possibly null, server value is still passed on separately.
        when (payload.status) {
            "pending_deletion", "scheduled", "purging" ->
                presentPendingDeletion(
                    context,
                    AndroidPendingAccountDeletionState.fromServer(
                        requestId = payload.requestId ?: "pending",
                        scheduledPurgeAtIso = payload.scheduledPurgeAt,
                        fallbackRemainingSeconds = payload.remainingSeconds ?: 300,
                        accountIdentifier = accountIdentifier,
                        serverRemainingSeconds = payload.remainingSeconds,
                    ),
                )

            "deleted", "completed", "failed_retryable" -> {
                // The reason is built from the status, for example "account_deleted". Local data
                // is wiped before the event bus and the caller are told.
                AndroidAccountFullPurgeCleaner.purgeAllLocalData(
                    context = context.applicationContext,
                    reason = "account_${payload.status}",
                )
                AndroidProtocolEventBus.notifyAccountPurged()
                onPurgedSession()
            }

            else -> {
                // Only the countdown and its persisted copy are cleared here.
                activePendingDeletion = null
                context.applicationContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_STATE)
                    .commit()
            }
        }
    }

    /**
     * Loads the saved state first, so a countdown can show before the network answers.
     */
    fun syncOnLaunchIfLoggedIn(
        context: Context,
        repository: DeviceAuthRepository,
        onPurgedSession: () -> Unit,
    ) {
        val appContext = context.applicationContext
        loadPersistedPendingStateIfAny(appContext)
        // With no stored session credential the server cannot be asked, so any saved countdown is
        // thrown away.
        if (!repository.hasPersistedSessionCredential()) {
            clearLocalPendingState(appContext)
            return
        }
        // If the payload is null the server step is skipped, but the expiry check below still runs
        // on whatever state was loaded.
        repository.fetchAccountDeletionStatus(Build.MODEL) { payload ->
            mainHandler.post {
                payload?.let {
                    applyServerStatus(
                        context = appContext,
                        payload = it,
                        accountIdentifier = repository.savedUnifiedContact(),
                        onPurgedSession = onPurgedSession,
                    )
                }
                val pending = activePendingDeletion
                // This happens, for example, when the scheduled purge time passed while the app
                // was closed, so finalizing starts at once.
                if (pending != null && pending.remainingSeconds() <= 0) {
                    finalizeWhenCountdownReachesZero(appContext, repository, onPurgedSession)
                }
            }
        }
    }

    /**
     * Returns silently when busy, without calling onFailure. A Scheduled outcome starts the
     * countdown, a Completed outcome purges right away, and a Failure is reported to both
     * statusErrorMessage and onFailure. Any other outcome only clears the busy flag.
     */
    fun scheduleDeletion(
        context: Context,
        repository: DeviceAuthRepository,
        reason: String = "user_requested",
        onFailure: (String) -> Unit = {},
        onPurgedSession: () -> Unit = {},
    ) {
        if (isBusy) return
        val appContext = context.applicationContext
        isBusy = true
        statusErrorMessage = null
        repository.scheduleAccountDeletion(Build.MODEL, reason) { outcome ->
            mainHandler.post {
                isBusy = false
                when (outcome) {
                    is AndroidAccountDeletionActionOutcome.Scheduled -> {
                        presentPendingDeletion(
                            appContext,
                            AndroidPendingAccountDeletionState.fromServer(
                                requestId = outcome.payload.requestId ?: "pending",
                                scheduledPurgeAtIso = outcome.payload.scheduledPurgeAt,
                                fallbackRemainingSeconds = outcome.payload.remainingSeconds ?: 300,
                                accountIdentifier = repository.savedUnifiedContact(),
                                serverRemainingSeconds = outcome.payload.remainingSeconds,
                            ),
                        )
                    }

                    is AndroidAccountDeletionActionOutcome.Completed -> {
                        AndroidAccountFullPurgeCleaner.purgeAllLocalData(
                            context = appContext,
                            reason = "account_deletion_completed",
                        )
                        AndroidProtocolEventBus.notifyAccountPurged()
                        onPurgedSession()
                    }

                    is AndroidAccountDeletionActionOutcome.Failure -> {
                        statusErrorMessage = outcome.message
                        onFailure(outcome.message)
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * Cancels without a ticket. Success resets all local state, failure shows the message, and any
     * other outcome only clears the busy flag.
     */
    fun cancelPendingDeletionFromModal(context: Context, repository: DeviceAuthRepository) {
        if (isBusy) return
        val appContext = context.applicationContext
        isBusy = true
        statusErrorMessage = null
        repository.cancelAccountDeletion(Build.MODEL, null) { outcome ->
            mainHandler.post {
                isBusy = false
                when (outcome) {
                    is AndroidAccountDeletionActionOutcome.Cancelled -> {
                        clearLocalPendingState(appContext)
                    }

                    is AndroidAccountDeletionActionOutcome.Failure -> {
                        statusErrorMessage = outcome.message
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * Cancels with a ticket and, when the server returns an account id, confirms the login entry
     * as well. isBusy stays true across both requests. It is cleared only in the final bootstrap
     * callback or in the branches that end early.
     */
    fun cancelPendingDeletionWithTicket(
        context: Context,
        repository: DeviceAuthRepository,
        cancelTicket: String,
        hasLocalOkiForAccount: (String) -> Boolean = { false },
        onRecovered: (AndroidAccountBootstrapOutcome.Success?) -> Unit,
    ) {
        if (isBusy) return
        val appContext = context.applicationContext
        isBusy = true
        statusErrorMessage = null
        repository.cancelAccountDeletion(Build.MODEL, cancelTicket) { outcome ->
            mainHandler.post {
                when (outcome) {
                    is AndroidAccountDeletionActionOutcome.Cancelled -> {
                        val accountId = outcome.accountId
                        if (accountId != null) {
                            // With the default lambda the confirm call always reports that no
                            // local data exists for the account.
                            repository.confirmLoginEntry(
                                deviceName = Build.MODEL,
                                hasExistingLocalOki = hasLocalOkiForAccount(accountId),
                            ) { bootstrap ->
                                mainHandler.post {
                                    isBusy = false
                                    when (bootstrap) {
                                        is AndroidAccountBootstrapOutcome.Success -> {
                                            clearLocalPendingState(appContext)
                                            onRecovered(bootstrap)
                                        }

                                        is AndroidAccountBootstrapOutcome.Failure -> {
                                            // The cancel has succeeded, but the pending state and
                                            // its saved JSON are kept; only the recovery is
                                            // cleared and the user is asked to log in again.
                                            clearPendingLoginRecovery()
                                            statusErrorMessage = "已撤回注销，但账号入口暂不可确认，请重新登录。"
                                        }
                                    }
                                }
                            }
                        } else {
                            // With no account id nothing can be confirmed, so the state is reset
                            // and onRecovered gets null.
                            isBusy = false
                            clearLocalPendingState(appContext)
                            onRecovered(null)
                        }
                    }

                    is AndroidAccountDeletionActionOutcome.Failure -> {
                        isBusy = false
                        statusErrorMessage = outcome.message
                    }

                    else -> isBusy = false
                }
            }
        }
    }

    /**
     * Makes no server call. It wipes local data synchronously, so isBusy is set and cleared within
     * this single call, and then hands control back to the caller.
     */
    fun exitAndWaitForAutoPurge(context: Context, onPurgedSession: () -> Unit) {
        if (isBusy) return
        val appContext = context.applicationContext
        isBusy = true
        statusErrorMessage = null
        AndroidAccountFullPurgeCleaner.purgeAllLocalData(
            context = appContext,
            reason = "pending_deletion_quick_exit",
        )
        isBusy = false
        onPurgedSession()
    }

    /**
     * Sets the guard before the request so that repeated expiry checks don't send duplicates. A
     * purged result wipes local data. A not-yet-purged result restarts the countdown from the
     * server's figure, and a failure resets the guard so the request can be retried.
     */
    fun finalizeWhenCountdownReachesZero(
        context: Context,
        repository: DeviceAuthRepository,
        onPurgedSession: () -> Unit,
    ) {
        if (hasFinalizedCurrentRequest || isBusy) return
        val appContext = context.applicationContext
        hasFinalizedCurrentRequest = true
        isBusy = true
        statusErrorMessage = null
        repository.finalizeAccountDeletion(Build.MODEL) { outcome ->
            mainHandler.post {
                isBusy = false
                when (outcome) {
                    is AndroidAccountDeletionActionOutcome.Finalized -> {
                        if (outcome.purged) {
                            AndroidAccountFullPurgeCleaner.purgeAllLocalData(
                                context = appContext,
                                reason = "account_purged",
                            )
                            AndroidProtocolEventBus.notifyAccountPurged()
                            onPurgedSession()
                        } else {
                            // Allows the next expiry to ask the server again.
                            hasFinalizedCurrentRequest = false
                            // Without a server countdown, assume one more second remains.
                            val serverRemain = (outcome.remainingSeconds ?: 1)
                            // Restart the local countdown from the server's figure. For example,
                            // serverRemain 5 gives scheduledPurgeAtMillis = now + 5000.
                            // presentPendingDeletion also persists the new state.
                            if (activePendingDeletion != null && serverRemain > 0) {
                                presentPendingDeletion(
                                    appContext,
                                    activePendingDeletion!!.copy(
                                        scheduledPurgeAtMillis = System.currentTimeMillis() +
                                            (serverRemain * 1000L),
                                    ),
                                )
                            } else {
                                // Reached when there is no pending state or the server reports
                                // zero or less. Shows the server's message, or a default waiting
                                // message.
                                statusErrorMessage = outcome.message ?: "注销处理中，请稍候"
                            }
                        }
                    }

                    is AndroidAccountDeletionActionOutcome.Failure -> {
                        // Clearing the guard lets a later expiry check retry finalizing.
                        hasFinalizedCurrentRequest = false
                        statusErrorMessage = outcome.message
                    }

                    else -> hasFinalizedCurrentRequest = false
                }
            }
        }
    }
}
