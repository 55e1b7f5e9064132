package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Activation failure codes that make the restore stage reset; any other code leaves the stage in
 * place.
 */
private val RESTORE_STAGE_RESET_CODES = setOf(
    "MANIFEST_ACCOUNT_IDENTITY_MISMATCH",
    "BASE_SNAPSHOT_MISSING",
    "BASE_ANCESTOR_MISMATCH",
    "STATE_BASE_VECTOR_MISMATCH",
    "OPERATION_INDEX_NOT_CONTIGUOUS",
    "STALE_REPLAY_NOT_PRUNED",
    "SENDER_CHAIN_FORK_WITHOUT_VERDICT",
)

private fun currentOutcome(
    state: MutableState<AndroidAccountBootstrapOutcome?>,
): AndroidAccountBootstrapOutcome? = state.value

private fun setOutcome(
    state: MutableState<AndroidAccountBootstrapOutcome?>,
    value: AndroidAccountBootstrapOutcome?,
) {
    state.value = value
}

private fun currentCreationStep(state: MutableIntState): Int = state.intValue

private fun incrementCreationStep(state: MutableIntState) {
    // Read then write on the state, so two callers in one frame can add one step instead of two.
    state.intValue = currentCreationStep(state) + 1
}

internal fun beginForegroundPrefetch(
    started: AtomicBoolean,
    context: Context,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    started.set(true)
    val token = Android3DBackgroundPrefetchScheduler.shared(context)
        .beginForegroundActivity("account-recovery")
    // The dispose callback clears the flag and ends the same token returned by
    // beginForegroundActivity.
    return scope.onDispose {
        started.set(false)
        Android3DBackgroundPrefetchScheduler.shared(context).endForegroundActivity(token)
    }
}

internal fun removeStageUnlessAccepted(
    store: AndroidRestoreStageStore,
    accountId: String,
    remove: () -> Unit,
) {
    val loaded = store.load(accountId)
    // A missing stage (null) also goes through remove; only an ACTIVATION_ACCEPTED stage is kept,
    // and the caller's remove still always runs.
    if (loaded?.state != AndroidRestoreStageState.ACTIVATION_ACCEPTED) {
        store.remove(accountId)
    }
    remove()
}

// Routes to creation when the account has no restore source and no profile snapshots left.
private fun normalizeEmptyAccountBootstrap(
    publishedAccountStore: AndroidPublishedAccountStore,
    accountId: String,
    profileStore: AndroidActiveProfileStore,
    creationStageStore: AndroidCreationStageStore,
    restoreStageStore: AndroidRestoreStageStore,
    birthLandingStore: AndroidBirthLandingStore,
    success: AndroidAccountBootstrapOutcome.Success,
): AndroidAccountBootstrapOutcome.Success {
    val activeAccount = publishedAccountStore.load(accountId)
    val hasResidualAccountIdentity =
        activeAccount?.snapshotBundle?.profileSnapshots?.isNotEmpty() == true
    // A null restoreSource counts the same as "none".
    val hasPositiveResidualEvidence =
        (success.overview.restoreSource ?: "none") != "none" || hasResidualAccountIdentity
    // Early return only when entry is not already CREATION and there is evidence; a CREATION entry
    // is purged even if it has a restore source or snapshots.
    if (success.entry != AndroidAccountEntry.CREATION && hasPositiveResidualEvidence) {
        return success
    }
    purgeResidualEmptyAccountState(
        publishedAccountStore = publishedAccountStore,
        profileStore = profileStore,
        creationStageStore = creationStageStore,
        restoreStageStore = restoreStageStore,
        birthLandingStore = birthLandingStore,
        accountId = accountId,
    )
    return success.copy(entry = AndroidAccountEntry.CREATION)
}

private fun purgeResidualEmptyAccountState(
    publishedAccountStore: AndroidPublishedAccountStore,
    profileStore: AndroidActiveProfileStore,
    creationStageStore: AndroidCreationStageStore,
    restoreStageStore: AndroidRestoreStageStore,
    birthLandingStore: AndroidBirthLandingStore,
    accountId: String,
) {
    publishedAccountStore.clearAccount(accountId)
    profileStore.clear(accountId)
    creationStageStore.remove(accountId)
    restoreStageStore.remove(accountId)
    birthLandingStore.clear(accountId)
}

internal fun purgeAndRouteToCreation(
    accountId: String,
    outcome: AndroidAccountBootstrapOutcome,
    publishedAccountStore: AndroidPublishedAccountStore,
    profileStore: AndroidActiveProfileStore,
    creationStageStore: AndroidCreationStageStore,
    restoreStageStore: AndroidRestoreStageStore,
    birthLandingStore: AndroidBirthLandingStore,
    state: MutableState<AndroidAccountBootstrapOutcome?>,
) {
    purgeResidualEmptyAccountState(
        publishedAccountStore = publishedAccountStore,
        profileStore = profileStore,
        creationStageStore = creationStageStore,
        restoreStageStore = restoreStageStore,
        birthLandingStore = birthLandingStore,
        accountId = accountId,
    )
    setOutcome(
        state,
        (outcome as AndroidAccountBootstrapOutcome.Success).copy(entry = AndroidAccountEntry.CREATION),
    )
}

public fun shouldResetRestoreStageOnActivationFailure(code: String): Boolean =
    code in RESTORE_STAGE_RESET_CODES

/**
 * Only ACTIVATION_ACCEPTED resumes, the same state removeStageUnlessAccepted keeps.
 */
public fun shouldResumeDurableRestoreStage(stage: AndroidDurableRestoreStage): Boolean =
    stage.state == AndroidRestoreStageState.ACTIVATION_ACCEPTED
