/*
 * Result of deleting a managed profile: either applied, with the next primary profile and cleanup
 * flags, or pending with a message.
 */
package cn.fenroren.okichat.android

sealed interface AndroidManagedProfileDeletionOutcome {
    data class Applied(
        val nextPrimaryProfileId: String?,
        val providerCleanupComplete: Boolean,
        val localCleanupComplete: Boolean
    ) : AndroidManagedProfileDeletionOutcome

    data class Pending(val message: String) : AndroidManagedProfileDeletionOutcome
}
