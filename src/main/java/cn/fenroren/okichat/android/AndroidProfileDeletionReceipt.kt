/*
 * Carries the deletion id, parsed status and tombstone flag from a validated server receipt.
 */
package cn.fenroren.okichat.android

data class AndroidProfileDeletionReceipt(
    val deletionId: String,
    val status: AndroidProfileDeletionStatus,
    val tombstoned: Boolean,
)
