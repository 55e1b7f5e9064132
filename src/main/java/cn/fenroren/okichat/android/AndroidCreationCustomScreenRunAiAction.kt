/*
 * Wraps the AI fill as a no-argument callback that Compose can hold. Each call passes the captured
 * draft, state holders and change callback to androidCreationCustomScreenRunAiFill.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

internal class AndroidCreationCustomScreenRunAiAction(
    private val httpExecutor: AuthenticatedHttpServing,
    private val deviceName: String,
    private val draft: AndroidCreationReviewDraft,
    private val aiFilling: MutableState<Boolean>,
    private val coachResult: MutableState<AndroidLifeFactsCoachResult?>,
    private val validationMessage: MutableState<String?>,
    private val onDraftChange: (AndroidCreationReviewDraft) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The draft passed is the reference held since construction, not one read when the
        // callback fires.
        androidCreationCustomScreenRunAiFill(httpExecutor, deviceName, draft, aiFilling, coachResult, validationMessage, onDraftChange)
    }
}
