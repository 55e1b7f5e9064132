/*
 * Turns an account overview outcome into Compose state, clearing the loading flag before either
 * branch writes the device list or a message.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

// 把账号总览结果写进 UI 状态（成功 → 设备列表 + 可选移除提示；失败 → 诊断文案）。
internal fun applyAccountOverviewOutcome(
    outcome: AndroidAccountOverviewOutcome,
    removedDeviceName: String?,
    accountOverviewLoading: MutableState<Boolean>,
    accountDevices: MutableState<List<AndroidAccountDevice>>,
    accountOverviewMessage: MutableState<String?>,
) {
    // This is cleared first so that loading ends on both outcomes, including a failure.
    accountOverviewLoading.value = false
    when (outcome) {
        is AndroidAccountOverviewOutcome.Success -> {
            // Only success replaces the list, so after a failure the previous devices stay
            // visible.
            accountDevices.value = outcome.overview.devices
            // With no removal the message becomes null, which clears any earlier text; a removed
            // device labelled Phone gives 已移除Phone.
            accountOverviewMessage.value = removedDeviceName?.let { "已移除$it" }
        }
        is AndroidAccountOverviewOutcome.Failure -> {
            accountOverviewMessage.value =
                if (removedDeviceName == null) outcome.value.diagnostic("账号信息暂时不可用")
                else "已移除，设备列表刷新失败 · ${outcome.value.code}"
        }
    }
}
