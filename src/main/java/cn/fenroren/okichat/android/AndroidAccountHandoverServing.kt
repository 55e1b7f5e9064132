/*
 * Declares approve and decline actions for a device handover. Each one reports its outcome through
 * onComplete instead of returning it.
 */
package cn.fenroren.okichat.android

interface AndroidAccountHandoverServing {
    fun approveHandover(
        bindingId: String,
        deviceName: String,
        onComplete: (AndroidHandoverActionOutcome) -> Unit,
    )
    fun declineHandover(
        bindingId: String,
        deviceName: String,
        onComplete: (AndroidHandoverActionOutcome) -> Unit,
    )
}
