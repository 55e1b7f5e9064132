/*
 * Applies the result of a resumed managed-profile deletion to the recovery state. If the deletion
 * was applied but local cleanup is incomplete, or the armed farewell memory cannot be marked
 * ready, recovery stays pending with a message. A Pending outcome only shows its own message and
 * leaves the pending flag as it was.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

internal suspend fun resumePendingDeletion(
    outcome: AndroidManagedProfileDeletionOutcome,
    farewellMemoryStore: AndroidFarewellMemoryStore,
    accountId: String,
    onPublishedAccountChanged: () -> Unit,
    deletionRecoveryInFlight: MutableState<Boolean>,
    deletionRecoveryPending: MutableState<Boolean>,
    deletionRecoveryMessage: MutableState<String?>
) {
    // The in-flight flag is cleared first, for every outcome.
    deletionRecoveryInFlight.value = false
    when (outcome) {
        is AndroidManagedProfileDeletionOutcome.Applied -> {
            deletionRecoveryPending.value = !outcome.localCleanupComplete
            if (!outcome.localCleanupComplete) {
                deletionRecoveryMessage.value = "云端删除已确认，本机私有缓存尚未清理完成，请重试。"
            } else {
                val profileId = farewellMemoryStore.armedProfileId(accountId)
                // With no armed profile this check is skipped. If markReady returns false, the
                // early return leaves recovery pending and skips onPublishedAccountChanged.
                if (profileId != null && !farewellMemoryStore.markReady(accountId, profileId)) {
                    deletionRecoveryPending.value = true
                    deletionRecoveryMessage.value = "OKI 已删除，但告别回忆尚未安全打开，请重试。"
                    return
                }
            }
            // This is reached both after a full cleanup and when local cleanup is incomplete,
            // since that branch sets a message without returning.
            onPublishedAccountChanged()
        }
        is AndroidManagedProfileDeletionOutcome.Pending -> {
            deletionRecoveryMessage.value = outcome.message
        }
    }
}
