/*
 * Turns a renderer event into a one-time activation signal for a staged restore. accept returns an
 * AndroidRestoreActivationReady only when the event is firstFrame or stabilized, and the stage,
 * snapshot bundle and prepared resources agree on the primary profile and role. Any mismatch
 * returns null without using up the gate.
 */
package cn.fenroren.okichat.android

class AndroidRestoreFirstFrameGate(
    private val stage: AndroidDurableRestoreStage,
    private val resources: AndroidPreparedRestoreResources
) {
    /**
     * Set only on success, so a rejected event leaves later events free to activate.
     */
    private var accepted = false

    fun accept(event: RendererEvent): AndroidRestoreActivationReady? {
        if (accepted || event.type !in setOf("firstFrame", "stabilized")) return null
        if (stage.state != AndroidRestoreStageState.STAGED && stage.state != AndroidRestoreStageState.ACTIVATION_READY) return null
        if (resources.primaryRoleId !in stage.snapshotBundle.profileSnapshots.map { snapshot -> snapshot.roleId }.toSet()) return null
        if (resources.primaryRoleId !in resources.componentsByRoleId) return null
        if (stage.snapshotBundle.accountSnapshot.primaryProfileId != resources.primaryProfileId) return null
        val primary = stage.snapshotBundle.profileSnapshots.firstOrNull { snapshot -> snapshot.profileId == resources.primaryProfileId } ?: return null
        if (primary.roleId != resources.primaryRoleId) return null
        val accountId = normalizeAccountId(stage.accountId) ?: return null
        if (stage.restoreIntentId.isBlank() || stage.restoreTicket.isBlank()) return null
        // Latched here so that every later event, even a matching one, returns null.
        accepted = true
        return AndroidRestoreActivationReady(
            accountId = accountId,
            restoreIntentId = stage.restoreIntentId,
            restoreTicket = stage.restoreTicket,
            primaryProfileId = resources.primaryProfileId,
            primaryRoleId = resources.primaryRoleId
        )
    }
}
