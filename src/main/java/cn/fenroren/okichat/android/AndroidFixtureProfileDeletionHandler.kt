/*
 * Test fake for profile deletion that reports every outcome synchronously through the callback;
 * when failFirst is set, the first delete attempt on an instance reports Pending and later
 * attempts report Applied.
 */
package cn.fenroren.okichat.android

internal class AndroidFixtureProfileDeletionHandler(
    private val failFirst: Boolean = false,
) : AndroidProfileDeletionHandling {
    /**
     * Counts deleteProfile calls on this instance whatever the account or profile, and is never
     * reset, so only the very first call can come back Pending.
     */
    private var deleteAttempts = 0

    override fun deleteProfile(
        accountId: String,
        profileId: String,
        deviceName: String,
        onComplete: (AndroidManagedProfileDeletionOutcome) -> Unit,
    ) {
        deleteAttempts += 1
        if (failFirst && deleteAttempts == 1) {
            onComplete(
                AndroidManagedProfileDeletionOutcome.Pending("删除请求未获服务端墓碑回执，本机档案已保留。"),
            )
            return
        }
        onComplete(AndroidManagedProfileDeletionOutcome.Applied(null, true, true))
    }

    override fun resume(
        accountId: String,
        deviceName: String,
        onComplete: (AndroidManagedProfileDeletionOutcome) -> Unit,
    ) {
        // Resume keeps no queue of deferred deletions, so it always reports Pending.
        onComplete(AndroidManagedProfileDeletionOutcome.Pending("没有待续做的删除请求。"))
    }
}
