/*
 * Continues enabling biometrics once local verification has reported its outcome. A failed check
 * records an error and stops. A passing check asks the repository to enable biometric login, and
 * the repository's callback updates Compose state in the given scope.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun verifyBiometricLocally(
    authRepository: DeviceAuthRepository,
    deviceName: String,
    togglingBiometric: MutableState<Boolean>,
    postUpgradeBiometricError: MutableState<String?>,
    scope: CoroutineScope,
    biometricEnabled: MutableState<Boolean>,
    promptEnableBiometricAfterUpgrade: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    biometricKind: AndroidBiometricKind,
    localOk: Boolean,
    localErr: String?
) {
    // A local failure clears the busy flag and never contacts the repository.
    if (!localOk) {
        togglingBiometric.value = false
        // Without an error text, a fallback message is built from the biometric kind's display
        // name.
        postUpgradeBiometricError.value = localErr ?: (biometricKind.displayName + "验证未通过")
        return
    }
    authRepository.enableBiometricLoginAfterLocalVerification(biometricKind.displayName, deviceName) { enabledOk, msg ->
        scope.launch {
            togglingBiometric.value = false
            if (enabledOk) {
                biometricEnabled.value = true
                promptEnableBiometricAfterUpgrade.value = false
                statusMessage.value = msg
            } else {
                postUpgradeBiometricError.value = msg
            }
        }
    }
}
