/*
 * Moves an account from its restore stage into the published store. publish normalizes the id and
 * returns any existing publication. Otherwise it requires an ACTIVATION_ACCEPTED stage, writes it
 * and then removes the stage. A failed removal still counts as published but is reported as
 * cleanup pending.
 */
package cn.fenroren.okichat.android

internal class AndroidRestorePublisher(
    private val publishedStore: AndroidPublishedAccountStore,
    private val stageStore: AndroidRestoreStageStore
) {
    fun publish(accountId: String): AndroidRestorePublicationOutcome {
        val id = normalizeAccountId(accountId)
            ?: return AndroidRestorePublicationOutcome.Failure("ACCOUNT_ID_INVALID")
        val existing = publishedStore.load(id)
        val stage = stageStore.load(id)
        // Already published: only a leftover stage may still need removing.
        if (existing != null) {
            return if (stage == null || stageStore.remove(id)) {
                AndroidRestorePublicationOutcome.Published(existing)
            } else {
                AndroidRestorePublicationOutcome.PublishedStageCleanupPending(existing)
            }
        }
        // A missing stage and a stage in any other state both yield this same code.
        if (stage == null || stage.state != AndroidRestoreStageState.ACTIVATION_ACCEPTED) {
            return AndroidRestorePublicationOutcome.Failure("RESTORE_ACTIVATION_NOT_ACCEPTED")
        }
        val published = publishedStore.publish(stage)
            ?: return AndroidRestorePublicationOutcome.Failure("RESTORE_PUBLICATION_WRITE_FAILED")
        // If removal fails here, a later publish call retries it through the existing-account
        // branch above.
        return if (stageStore.remove(id)) {
            AndroidRestorePublicationOutcome.Published(published)
        } else {
            AndroidRestorePublicationOutcome.PublishedStageCleanupPending(published)
        }
    }
}
