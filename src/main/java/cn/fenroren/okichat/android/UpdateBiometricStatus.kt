/*
 * Ends a biometric toggle by clearing the busy flag and recording the message; the enabled state
 * is set only on success.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

private fun updateBiometricStatus(
    enabledOk: Boolean,
    msg: String,
    togglingBiometric: MutableState<Boolean>,
    biometricEnabled: MutableState<Boolean>,
    statusMessage: MutableState<String?>
) {
    togglingBiometric.value = false
    if (enabledOk) {
        biometricEnabled.value = true
    }
    statusMessage.value = msg
}
