/*
 * Starts a profile deletion and reports its outcome through a callback.
 */
package cn.fenroren.okichat.android

interface AndroidProfileDeletionServing {
    fun deleteProfile(profileId: String, deviceName: String,
        onComplete: (AndroidProfileDeletionOutcome) -> Unit)
}
