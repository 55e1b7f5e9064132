/*
 * Keeps an in-memory copy of a device list and answers account overview and device revocation
 * requests from it, calling onComplete synchronously before returning. A revocation changes the
 * list that later overviews report, and deviceName is ignored by both methods.
 */
package cn.fenroren.okichat.android

class AndroidFixtureAccountManagementService(
    devices: List<AndroidAccountDevice>,
    private val accountId: String = "ABCD2345",
) : AndroidAccountManagementServing {
    /**
     * A fresh mutable copy, so revocations never alter the list the caller passed in.
     */
    private val values = devices.toMutableList()

    override fun loadOverview(
        deviceName: String,
        onComplete: (AndroidAccountOverviewOutcome) -> Unit,
    ) {
        onComplete(
            AndroidAccountOverviewOutcome.Success(
                AndroidAccountOverview(
                    accountId = accountId,
                    currentSessionState = values.firstOrNull { it.isCurrent }?.sessionState,
                    restoreSource = "ready",
                    devices = values.toList(),
                )
            )
        )
    }

    override fun revokeDevice(
        device: AndroidAccountDevice,
        deviceName: String,
        onComplete: (AndroidDeviceRevokeOutcome) -> Unit,
    ) {
        // The current flag is read from the argument, not from the stored entry. Revoking the
        // current device or an unknown binding id fails and leaves the list unchanged.
        if (
            device.isCurrent ||
            values.none { it.deviceBindingId == device.deviceBindingId }
        ) {
            onComplete(
                AndroidDeviceRevokeOutcome.Failure(
                    AndroidAccountManagementFailure(
                        code = "DEVICE_REVOKE_TARGET_INVALID"
                    )
                )
            )
            return
        }
        // Removes every entry that shares the binding id, duplicates included.
        values.removeAll { it.deviceBindingId == device.deviceBindingId }
        onComplete(
            AndroidDeviceRevokeOutcome.Success(device.deviceBindingId)
        )
    }
}
