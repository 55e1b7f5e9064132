/*
 * Sends Wi-Fi credentials to the device's soft AP and updates Compose state holders from the
 * outcome. The busy flag brackets the blocking submit on the IO dispatcher; acceptance releases
 * the hotspot, clears the password and resets connectivity flags before moving to the connecting
 * step, while rejection only shows the returned message.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitSoftApCredentials(
    context: Context,
    provisioningBusy: MutableState<Boolean>,
    flowError: MutableState<String?>,
    openNetwork: MutableState<Boolean>,
    wifiPassword: MutableState<String>,
    wifiName: MutableState<String?>,
    showsPassword: MutableState<Boolean>,
    provisioningCompleted: MutableState<Boolean>,
    portalReachable: MutableState<Boolean>,
    awaitingHotspotPanelReturn: MutableState<Boolean>,
    phoneNetworkRestored: MutableState<Boolean>,
    step: MutableState<OnboardingFlowStep>,
    retryNonce: MutableIntState,
) {
    provisioningBusy.value = true
    flowError.value = null
    // An open network submits an empty password regardless of what was typed.
    val submittedPassword = if (openNetwork.value) "" else wifiPassword.value
    val outcome = withContext(Dispatchers.IO) {
        AndroidPhysicalSoftApClient.submitCredentialsWithRecoverySync(
            context = context,
            password = submittedPassword,
            ssid = wifiName.value.orEmpty(),
        )
    }
    // Cleared before branching, so both outcomes leave the flow not busy.
    provisioningBusy.value = false
    when (outcome) {
        is AndroidSoftApSubmitOutcome.Accepted -> {
            AndroidPhysicalSoftApClient.releaseHotspot()
            AndroidPhysicalSoftApClient.dismissProvisioningNotification(context)
            wifiPassword.value = ""
            showsPassword.value = false
            // Completion reflects only whether the device acknowledged, not mere acceptance.
            provisioningCompleted.value = outcome.confirmedByAck
            portalReachable.value = false
            awaitingHotspotPanelReturn.value = false
            phoneNetworkRestored.value = false
            step.value = OnboardingFlowStep.CONNECTING
            // Bumping the nonce gives observers a changed value even when the step was already
            // CONNECTING.
            retryNonce.value += 1
        }
        is AndroidSoftApSubmitOutcome.Rejected ->
            flowError.value = outcome.userMessage
    }
}
