/*
 * Forwards the remote proactive-message setting to AndroidComplianceSafetyCenter for this context.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal fun updateProactiveMessages(
    context: Context,
    remoteEnabled: Boolean
) {
    AndroidComplianceSafetyCenter.setAllowProactiveMessages(context, remoteEnabled)
}
