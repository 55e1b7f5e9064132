/*
 * Routes the result of a handover source upload either to source verification and completion or to
 * a failure state that offers a retry. On success every handover state holder, the binding id and
 * the approval flag go unchanged to verifySourceThenFinish. On failure, failHandover gets a fixed
 * user-facing message, the failure's diagnostic text, and a retry action picked from
 * shouldApprove.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun handleHandoverUploadOutcome(
    outcome: AndroidHandoverUploadOutcome,
    bindingId: String,
    shouldApprove: Boolean,
    accountManagement: AndroidAccountManagementRepository,
    deviceName: String,
    accountScope: CoroutineScope,
    onSessionInvalidated: () -> Unit,
    accountId: String,
    handoverBusy: MutableState<Boolean>,
    handoverRetryAction: MutableState<AndroidHandoverRetryAction?>,
    handoverPhase: MutableState<AndroidHandoverUiPhase>,
    handoverSourceVerified: MutableState<Boolean>,
    handoverCursorStore: AndroidHandoverUploadCursorStore,
    pendingHandover: MutableState<AndroidPendingHandover?>,
    showHandoverIdentity: MutableState<Boolean>,
    showHandoverUploadConsent: MutableState<Boolean>
) {
    when (outcome) {
        // The binding id and shouldApprove travel with the success path so the finishing step acts
        // on the same device and approval choice that started the upload.
        AndroidHandoverUploadOutcome.Success -> verifySourceThenFinish(
            accountManagement = accountManagement,
            deviceName = deviceName,
            accountScope = accountScope,
            onSessionInvalidated = onSessionInvalidated,
            accountId = accountId,
            handoverBusy = handoverBusy,
            handoverRetryAction = handoverRetryAction,
            handoverPhase = handoverPhase,
            handoverSourceVerified = handoverSourceVerified,
            handoverCursorStore = handoverCursorStore,
            pendingHandover = pendingHandover,
            showHandoverIdentity = showHandoverIdentity,
            showHandoverUploadConsent = showHandoverUploadConsent,
            bindingId = bindingId,
            shouldApprove = shouldApprove,
        )
        is AndroidHandoverUploadOutcome.Failure -> failHandover(
            busy = handoverBusy,
            retryAction = handoverRetryAction,
            phase = handoverPhase,
            userMessage = "原设备资料尚未同步完成。请保持联网后重新同步。",
            diagnostic = outcome.value.diagnostic(),
            retryActionValue = if (shouldApprove) {
                // A run that was also approving retries both steps; for example, a failed upload
                // with shouldApprove = true stores UPLOAD_AND_APPROVE, not just the upload.
                AndroidHandoverRetryAction.UPLOAD_AND_APPROVE
            } else {
                // Without approval, the retry repeats only the upload.
                AndroidHandoverRetryAction.UPLOAD_ONLY
            }
        )
    }
}
