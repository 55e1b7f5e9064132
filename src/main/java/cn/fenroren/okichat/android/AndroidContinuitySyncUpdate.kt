/*
 * Settles a handover upload: the busy flag is cleared for every outcome, the source digest is
 * recorded only on success, and the session is invalidated only for failures whose code counts as
 * terminal auth.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

private fun androidContinuitySyncUpdate(
    outcome: AndroidHandoverUploadOutcome,
    source: AndroidHandoverSource,
    onSessionInvalidated: () -> Unit,
    continuitySyncBusy: MutableState<Boolean>,
    continuitySyncedDigest: MutableState<String>,
) {
    continuitySyncBusy.value = false
    when (outcome) {
        AndroidHandoverUploadOutcome.Success -> continuitySyncedDigest.value = source.digest
        is AndroidHandoverUploadOutcome.Failure -> if (AndroidAccountEntryUiContract.isTerminalAuth(outcome.value.code)) onSessionInvalidated()
    }
}
