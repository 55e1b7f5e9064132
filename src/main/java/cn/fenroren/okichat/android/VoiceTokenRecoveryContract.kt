/*
 * Maps a token failure to a recovery action. Checks run in order: never having voice state or an
 * explicit rejection fails terminally, missing network means standby or retry, and otherwise a
 * non-blank cached token is reused.
 */
package cn.fenroren.okichat.android

/** Pure classification of token-unavailable failures. */
object VoiceTokenRecoveryContract {
    fun onTokenUnavailable(
        gotVoiceStateEver: Boolean,
        networkSatisfied: Boolean,
        explicitAuthRejected: Boolean,
        cachedToken: String?,
    ): VoiceTokenFailureAction = when {
        !gotVoiceStateEver -> VoiceTokenFailureAction.FAIL_TERMINAL_AUTH
        explicitAuthRejected -> VoiceTokenFailureAction.FAIL_TERMINAL_AUTH
        !networkSatisfied -> VoiceTokenFailureAction.ENTER_STANDBY_OR_RETRY
        !cachedToken.isNullOrBlank() -> VoiceTokenFailureAction.FALLBACK_TO_CACHED_TOKEN
        else -> VoiceTokenFailureAction.FAIL_TERMINAL_AUTH
    }
}
