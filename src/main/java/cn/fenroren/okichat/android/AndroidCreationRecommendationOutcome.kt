/*
 * A recommendation result is either Success, with a request id and a list, or Failure holding only
 * a code string.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidCreationRecommendationOutcome {
    data class Success(
        val requestId: String,
        val recommendations: List<AndroidCreationRecommendation>,
    ) : AndroidCreationRecommendationOutcome

    data class Failure(
        val code: String,
    ) : AndroidCreationRecommendationOutcome
}
