/*
 * Carries a history outcome: conversation stages on success, a string code on failure.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidCanonicalHistoryOutcome {
    data class Success(
        val conversations: List<AndroidCanonicalConversationStage>,
    ) : AndroidCanonicalHistoryOutcome

    data class Failure(
        val code: String,
    ) : AndroidCanonicalHistoryOutcome
}
