/*
 * Activates a staged restore on the server and records the acceptance in the durable stage store.
 * activate first checks the stored stage against the ready token. If acceptance is already
 * recorded, it reports success at once; otherwise it calls the activation service and marks the
 * stage accepted when the service accepts. reconcileServerActiveSession handles the case where the
 * server already reports an active session: it promotes a ready stage without calling the service.
 */
package cn.fenroren.okichat.android

class AndroidRestoreActivationCoordinator(
    private val activationService: AndroidRestoreActivationServing,
    private val stageStore: AndroidRestoreStageStore,
) {
    fun activate(
        ready: AndroidRestoreActivationReady,
        deviceName: String,
        onComplete: (AndroidRestoreFinalizationOutcome) -> Unit,
    ) {
        // The stage is loaded by ready.accountId as given. A missing stage and a stage for another
        // intent, ticket or primary profile both report RESTORE_STAGE_MISMATCH.
        val current = stageStore.load(ready.accountId)
        if (current == null || !current.matches(ready)) {
            onComplete(AndroidRestoreFinalizationOutcome.Failure("RESTORE_STAGE_MISMATCH"))
            return
        }
        // When acceptance is already recorded, success is reported again with no second server
        // call, so repeated activate calls give the same result.
        if (current.state == AndroidRestoreStageState.ACTIVATION_ACCEPTED) {
            onComplete(AndroidRestoreFinalizationOutcome.ActivationAccepted(current))
            return
        }
        if (current.state != AndroidRestoreStageState.ACTIVATION_READY) {
            onComplete(AndroidRestoreFinalizationOutcome.Failure("RESTORE_NOT_ACTIVATION_READY"))
            return
        }
        // The result arrives through the service's callback, and onComplete is called from there.
        activationService.activate(ready, deviceName) { outcome ->
            when (outcome) {
                AndroidRestoreActivationOutcome.Accepted -> {
                    val accepted = stageStore.markActivationAccepted(
                        accountId = ready.accountId,
                        expectedRestoreIntentId = ready.restoreIntentId,
                        expectedRestoreTicket = ready.restoreTicket,
                    )
                    // markActivationAccepted is guarded by the intent id and ticket. When it
                    // returns null the server has still accepted, so the outcome is
                    // ActivationAcceptedMarkerPending rather than a failure.
                    onComplete(
                        accepted?.let { AndroidRestoreFinalizationOutcome.ActivationAccepted(it) }
                            ?: AndroidRestoreFinalizationOutcome.ActivationAcceptedMarkerPending,
                    )
                }
                is AndroidRestoreActivationOutcome.Failure -> onComplete(
                    AndroidRestoreFinalizationOutcome.Failure(outcome.code),
                )
            }
        }
    }

    /**
     * Returns a stage only when the overview is for the same normalized account and its session
     * state is exactly "active". An id that normalizeAccountId rejects, a missing stage or any
     * other state gives null.
     */
    fun reconcileServerActiveSession(
        accountId: String,
        overview: AndroidAccountOverview,
    ): AndroidDurableRestoreStage? {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return null
        if (overview.accountId != normalizedAccountId || overview.currentSessionState != "active") {
            return null
        }
        val current = stageStore.load(normalizedAccountId) ?: return null
        return when (current.state) {
            AndroidRestoreStageState.ACTIVATION_ACCEPTED -> current
            // A ready stage is promoted with its own intent id and ticket, because no ready token
            // is passed here.
            AndroidRestoreStageState.ACTIVATION_READY -> stageStore.markActivationAccepted(
                accountId = normalizedAccountId,
                expectedRestoreIntentId = current.restoreIntentId,
                expectedRestoreTicket = current.restoreTicket,
            )
            else -> null
        }
    }

    /**
     * The stage's account snapshot must name the ready primary profile, and at least one profile
     * snapshot must pair that profile with the ready role id.
     */
    private fun AndroidDurableRestoreStage.matches(ready: AndroidRestoreActivationReady): Boolean =
        accountId == ready.accountId &&
            restoreIntentId == ready.restoreIntentId &&
            restoreTicket == ready.restoreTicket &&
            snapshotBundle.accountSnapshot.primaryProfileId == ready.primaryProfileId &&
            snapshotBundle.profileSnapshots.any { profile ->
                profile.profileId == ready.primaryProfileId &&
                    profile.roleId == ready.primaryRoleId
            }
}
