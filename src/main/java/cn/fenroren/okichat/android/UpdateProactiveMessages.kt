package cn.fenroren.okichat.android

import android.content.Context

private fun updateProactiveMessages(
    context: Context,
    remoteEnabled: Boolean?
) {
    // A null remoteEnabled is forwarded as-is, not mapped to true or false.
    AndroidComplianceSafetyCenter.setAllowProactiveMessages(context, remoteEnabled)
}
