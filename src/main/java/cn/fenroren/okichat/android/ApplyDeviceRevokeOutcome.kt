/*
 * Applies a device revoke result to Compose state: on success it hands off to loadAccountOverview
 * with the removed device's label, so the refreshed overview can report the removal.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// 把设备移除结果写进 UI 状态；成功后刷新账号总览。
internal fun applyDeviceRevokeOutcome(
    outcome: AndroidDeviceRevokeOutcome,
    device: AndroidAccountDevice,
    revokingDeviceId: MutableState<String?>,
    accountManagement: AndroidAccountManagementServing,
    deviceName: String,
    accountOverviewLoading: MutableState<Boolean>,
    accountOverviewMessage: MutableState<String?>,
    scope: CoroutineScope,
    accountDevices: MutableState<List<AndroidAccountDevice>>,
) {
    // This is reset before branching, so the revoke indicator ends whether the revoke worked or
    // not.
    revokingDeviceId.value = null
    // A failure changes only the message; the device list and the loading flag are left as they
    // were.
    when (outcome) {
        is AndroidDeviceRevokeOutcome.Success -> loadAccountOverview(
            accountManagement, deviceName, accountOverviewLoading, accountOverviewMessage, scope, accountDevices,
            removedDeviceName = device.deviceLabel,
        )
        is AndroidDeviceRevokeOutcome.Failure ->
            accountOverviewMessage.value = outcome.value.diagnostic("移除设备失败")
    }
}
