/*
 * Enables biometric login in two steps. The result of the local check is passed in, and only a
 * passed check asks the repository to enable login. The repository's callback result is then
 * applied through finishBiometricEnable on the given scope. togglingBiometric is cleared on both
 * paths, either by the early return or by finishBiometricEnable.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun enableBiometricLogin(
    localOk: Boolean,
    localErr: String?,
    biometricKind: AndroidBiometricKind,
    authRepository: DeviceAuthRepository,
    deviceName: String,
    togglingBiometric: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    scope: CoroutineScope,
    biometricEnabled: MutableState<Boolean>,
) {
    if (!localOk) {
        togglingBiometric.value = false
        // When there is no error text, the message falls back to the biometric display name
        // followed by 验证未通过.
        statusMessage.value = localErr ?: "${biometricKind.displayName}验证未通过"
        return
    }
    // The callback does not change state directly; it launches finishBiometricEnable on scope.
    authRepository.enableBiometricLoginAfterLocalVerification(biometricKind.displayName, deviceName) { ok, message ->
        scope.launch { finishBiometricEnable(ok, message, togglingBiometric, biometricEnabled, statusMessage) }
    }
}

/**
 * Toggling ends on both outcomes; a failure leaves biometricEnabled as it was. The message is
 * shown either way.
 */
private fun finishBiometricEnable(
    enabledOk: Boolean,
    msg: String?,
    togglingBiometric: MutableState<Boolean>,
    biometricEnabled: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    togglingBiometric.value = false
    if (enabledOk) {
        biometricEnabled.value = true
    }
    // A null message becomes an empty string, which replaces any earlier status text.
    statusMessage.value = msg.orEmpty()
}
