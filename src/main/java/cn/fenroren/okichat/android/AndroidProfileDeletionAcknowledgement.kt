/*
 * Bundles a deletion receipt, account snapshot and tombstone flag; cleanup counts as complete only
 * for a COMPLETED receipt, so a null receipt gives false.
 */
package cn.fenroren.okichat.android

data class AndroidProfileDeletionAcknowledgement(
    val receipt: AndroidProfileDeletionReceipt?,
    val accountSnapshot: AndroidDeletionAccountSnapshot?,
    val targetAlreadyTombstoned: Boolean,
) {
    val providerCleanupComplete: Boolean
        get() = receipt?.status == AndroidProfileDeletionStatus.COMPLETED
}
