/*
 * Applies the result of one account-overview poll during handover, updating shared Compose state
 * and possibly starting an upload. It first clears the in-flight flag. On success it recomputes
 * whether this device may upload its source. It then surfaces a server-reported pending handover
 * for identity confirmation. If none is pending and the restore source is not ready, it uploads on
 * behalf of another device that already bootstrapped with approved consent. On failure it drops
 * the verified flag and ends the session for terminal auth codes.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

internal suspend fun pollPendingHandover(
    handoverPollInFlight: AtomicBoolean,
    outcome: AndroidAccountOverviewOutcome,
    onSessionInvalidated: () -> Unit,
    accountId: String,
    handoverSourceVerified: MutableState<Boolean>,
    pendingHandover: MutableState<AndroidPendingHandover?>,
    pendingHandoverRestoreSource: MutableState<String>,
    showHandoverIdentity: MutableState<Boolean>,
    publishedStore: AndroidPublishedAccountStore,
    handoverUploader: AndroidHandoverSourceUploader,
    deviceName: String,
    handoverBusy: MutableState<Boolean>,
    handoverRetryAction: MutableState<AndroidHandoverRetryAction?>,
    handoverPhase: MutableState<AndroidHandoverUiPhase>,
    account: AndroidPublishedAccount,
    clientSettings: AndroidClientSettings,
    profileOverrides: Map<String, AndroidProfileOverride>,
    voiceSettingsStore: AndroidVoiceSettingsStore,
    context: Context,
    chatProfilePatchStore: AndroidChatProfilePatchStore?,
    emotionStore: AndroidOkiEmotionStore?,
    showHandoverUploadConsent: MutableState<Boolean>,
    accountScope: CoroutineScope,
    accountManagement: AndroidAccountManagementRepository,
    handoverCursorStore: AndroidHandoverUploadCursorStore,
) {
    // This is cleared before any branch or early return, so the next poll can start whatever this
    // outcome turns out to be.
    handoverPollInFlight.set(false)
    when (outcome) {
        is AndroidAccountOverviewOutcome.Success -> {
            val overview = outcome.overview
            // Both conditions must hold: an overview for a different account always yields false,
            // even if the contract would allow an upload.
            val sourceVerified = overview.accountId == accountId &&
                AndroidAccountHandoverContract.canUploadSource(overview)
            // The state is written only when the value actually changes, so an unchanged result is
            // not reassigned.
            if (handoverSourceVerified.value != sourceVerified) {
                handoverSourceVerified.value = sourceVerified
            }
            // Overviews for another account stop here, after verification has already been set to
            // false, so their pending handover and device list are ignored.
            if (overview.accountId != accountId) return
            val pending = overview.pendingHandover
            if (pending != null) {
                pendingHandover.value = pending
                // A missing restore source is recorded as "incomplete" rather than left null.
                pendingHandoverRestoreSource.value = overview.restoreSource ?: "incomplete"
                // A server-reported pending handover takes priority, and the return skips the
                // automatic upload below.
                showHandoverIdentity.value = true
                return
            }
            // Another device already bootstrapped with approved consent: upload the source for it.
            val bootstrappedDevice = overview.devices.firstOrNull { device ->
                !device.isCurrent &&
                    device.status == "active" &&
                    device.sessionState == "bootstrap" &&
                    device.handoverConsent == "approved"
            }
            // The upload runs only when the restore source is not "ready" and a matching device
            // exists. For example, restoreSource null with one bootstrapped device uploads, while
            // "ready" skips. firstOrNull means only the first matching device is used.
            if (overview.restoreSource != "ready" && bootstrappedDevice != null) {
                // The pending handover is built from the chosen device's binding id and label, so
                // later handover state refers to that device.
                pendingHandover.value = AndroidPendingHandover(
                    deviceBindingId = bootstrappedDevice.deviceBindingId,
                    deviceLabel = bootstrappedDevice.deviceLabel,
                )
                // That device's consent is already "approved", so this call passes shouldApprove =
                // false.
                uploadHandoverSource(
                    publishedStore = publishedStore,
                    accountId = accountId,
                    handoverUploader = handoverUploader,
                    deviceName = deviceName,
                    handoverBusy = handoverBusy,
                    handoverSourceVerified = handoverSourceVerified,
                    handoverRetryAction = handoverRetryAction,
                    handoverPhase = handoverPhase,
                    account = account,
                    clientSettings = clientSettings,
                    profileOverrides = profileOverrides,
                    voiceSettingsStore = voiceSettingsStore,
                    context = context,
                    chatProfilePatchStore = chatProfilePatchStore,
                    emotionStore = emotionStore,
                    pendingHandover = pendingHandover,
                    showHandoverUploadConsent = showHandoverUploadConsent,
                    accountScope = accountScope,
                    accountManagement = accountManagement,
                    onSessionInvalidated = onSessionInvalidated,
                    handoverCursorStore = handoverCursorStore,
                    showHandoverIdentity = showHandoverIdentity,
                    shouldApprove = false,
                )
            }
        }
        is AndroidAccountOverviewOutcome.Failure -> {
            // Any failed fetch withdraws upload permission until a later successful poll verifies
            // the source again.
            if (handoverSourceVerified.value) {
                handoverSourceVerified.value = false
            }
            // Only terminal auth codes invalidate the session; other failures leave it to the next
            // poll.
            if (AndroidAccountEntryUiContract.isTerminalAuth(outcome.value.code)) {
                onSessionInvalidated()
            }
        }
    }
}
