/*
 * A callback that resumes a waiting coroutine with a pending-recall outcome.
 */
package cn.fenroren.okichat.android

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class PendingRecallOutcomeCallback(
    private val continuation: CancellableContinuation<AndroidPendingRecallOutcome>,
) : (AndroidPendingRecallOutcome) -> Unit {
    override fun invoke(outcome: AndroidPendingRecallOutcome) {
        // A cancelled or already resumed continuation is skipped, so a late or repeated callback
        // is ignored.
        if (continuation.isActive) continuation.resume(outcome)
    }
}
