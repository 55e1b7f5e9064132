/*
 * Has the same shape as the other AI fill callback. Invoking it forwards every captured value
 * unchanged to androidCreationCustomScreenRunAiFill, which updates the shared filling, result and
 * message states.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

internal class AndroidCreationCustomScreenRunAiActionAlt(
    private val httpExecutor: AuthenticatedHttpServing,
    private val deviceName: String,
    private val draft: AndroidCreationReviewDraft,
    private val aiFilling: MutableState<Boolean>,
    private val coachResult: MutableState<AndroidLifeFactsCoachResult?>,
    private val validationMessage: MutableState<String?>,
    private val onDraftChange: (AndroidCreationReviewDraft) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The draft comes from construction time, so rebuild this object when the draft changes.
        androidCreationCustomScreenRunAiFill(httpExecutor, deviceName, draft, aiFilling, coachResult, validationMessage, onDraftChange)
    }
}
