/*
 * Applies the result of approving a handover to the UI state. Success is handed to
 * finishHandoverSucceeded along with the cursor store, account id, scope and state holders;
 * failure either ends the session or records an error the user can retry.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun approveHandoverOutcome(
    outcome: AndroidHandoverActionOutcome,
    onSessionInvalidated: () -> Unit,
    handoverCursorStore: AndroidHandoverUploadCursorStore,
    accountId: String,
    accountScope: CoroutineScope,
    handoverBusy: MutableState<Boolean>,
    handoverRetryAction: MutableState<AndroidHandoverRetryAction?>,
    handoverPhase: MutableState<AndroidHandoverUiPhase>,
    pendingHandover: MutableState<AndroidPendingHandover?>,
    handoverSourceVerified: MutableState<Boolean>,
    showHandoverIdentity: MutableState<Boolean>,
    showHandoverUploadConsent: MutableState<Boolean>
) = when (outcome) {
        is AndroidHandoverActionOutcome.Success -> finishHandoverSucceeded(
            handoverCursorStore,
            accountId,
            accountScope,
            handoverBusy,
            handoverRetryAction,
            handoverPhase,
            pendingHandover,
            handoverSourceVerified,
            showHandoverIdentity,
            showHandoverUploadConsent
        )

        is AndroidHandoverActionOutcome.Failure -> {
        // A terminal auth code skips failHandover entirely, so busy and the retry action are left
        // untouched and the session callback takes over.
        if (AndroidAccountEntryUiContract.isTerminalAuth(outcome.value.code)) {
            onSessionInvalidated()
        } else {
            // APPROVE is stored as the retry action, so a later retry repeats only the approval.
            // The message says the data is ready but the new device has not been told, and the
            // diagnostic is labelled as an approval failure.
            failHandover(
                handoverBusy,
                handoverRetryAction,
                handoverPhase,
                "资料已就绪，但还没有通知新设备。请重试。",
                outcome.value.diagnostic("批准接力失败"),
                AndroidHandoverRetryAction.APPROVE
            )
        }
    }
    }
