/*
 * Returns onboarding to the nearby step, cancelling any stored earlier pairing intent first.
 */
package cn.fenroren.okichat.android

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resetPairingState(
    context: Context,
    oldIntent: String?,
    pairingIntent: MutableState<AndroidPhysicalPairingIntentResult?>,
    flowError: MutableState<String?>,
    provisioningCompleted: MutableState<Boolean>,
    portalReachable: MutableState<Boolean>,
    step: MutableState<OnboardingFlowStep>
) {
    // A null or blank id has nothing stored to cancel, so the call is skipped.
    if (!oldIntent.isNullOrBlank()) {
        // The cancel runs on the IO dispatcher, and the state resets only happen after it returns.
        withContext(Dispatchers.IO) {
            AndroidPhysicalDataStore.cancelPairingIntentSync(context, oldIntent)
        }
    }
    pairingIntent.value = null
    flowError.value = null
    provisioningCompleted.value = false
    portalReachable.value = false
    step.value = OnboardingFlowStep.NEARBY
}
