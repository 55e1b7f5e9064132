package cn.fenroren.okichat.android

/**
 * Result of one feedback submission: sent, refused by the server (do not resend as is), or a
 * network-side failure worth retrying.
 */
sealed interface AndroidFeedbackSubmitOutcome {
    data object Success : AndroidFeedbackSubmitOutcome
    data class Rejected(val message: String) : AndroidFeedbackSubmitOutcome
    data class RetryableFailure(val message: String) : AndroidFeedbackSubmitOutcome
}
