/*
 * Account operations implemented by the repository; both report their result only through the
 * onComplete callback.
 */
package cn.fenroren.okichat.android

interface AndroidAccountManagementServing {
    fun loadOverview(
        deviceName: String,
        onComplete: (AndroidAccountOverviewOutcome) -> Unit,
    )

    fun revokeDevice(
        device: AndroidAccountDevice,
        deviceName: String,
        onComplete: (AndroidDeviceRevokeOutcome) -> Unit,
    )
}
