/*
 * Applies the result of declining a handover to the UI state, using the same terminal-auth check
 * as the approve path.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

internal fun declineHandoverOutcome(
    outcome: AndroidHandoverActionOutcome,
    onSessionInvalidated: () -> Unit,
    handoverBusy: MutableState<Boolean>,
    pendingHandover: MutableState<AndroidPendingHandover?>,
    handoverPhase: MutableState<AndroidHandoverUiPhase>,
    handoverRetryAction: MutableState<AndroidHandoverRetryAction?>
) = when (outcome) {
        is AndroidHandoverActionOutcome.Success -> {
            // Success clears busy and the pending request and returns the phase to Idle. The retry
            // action is not reset here.
            handoverBusy.value = false
            pendingHandover.value = null
            handoverPhase.value = AndroidHandoverUiPhase.Idle
        }

        is AndroidHandoverActionOutcome.Failure -> {
        if (AndroidAccountEntryUiContract.isTerminalAuth(outcome.value.code)) {
            onSessionInvalidated()
        } else {
            // Other failures store DECLINE as the retry action, so retrying repeats the decline
            // rather than an approval.
            failHandover(
                handoverBusy,
                handoverRetryAction,
                handoverPhase,
                "还没有拒绝新设备登录，请重试。",
                outcome.value.diagnostic("拒绝接力失败"),
                AndroidHandoverRetryAction.DECLINE
            )
        }
    }
    }
