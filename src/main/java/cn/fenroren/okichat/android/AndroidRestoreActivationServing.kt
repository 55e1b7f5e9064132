/*
 * Sends an activation request and reports the server's result through the callback.
 */
package cn.fenroren.okichat.android

interface AndroidRestoreActivationServing {
    fun activate(
        ready: AndroidRestoreActivationReady,
        deviceName: String,
        onComplete: (AndroidRestoreActivationOutcome) -> Unit,
    )
}
