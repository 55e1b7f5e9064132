/*
 * Declares two callback-style operations that report an outcome through onComplete; deleteProfile
 * names a profile, while resume takes only the account and device name.
 */
package cn.fenroren.okichat.android

interface AndroidProfileDeletionHandling {
    fun deleteProfile(
        accountId: String,
        profileId: String,
        deviceName: String,
        onComplete: (AndroidManagedProfileDeletionOutcome) -> Unit,
    )

    fun resume(
        accountId: String,
        deviceName: String,
        onComplete: (AndroidManagedProfileDeletionOutcome) -> Unit,
    )
}
