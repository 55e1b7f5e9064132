package cn.fenroren.okichat.android

/**
 * Result of VoiceTokenRecoveryContract.onTokenUnavailable.
 */
enum class VoiceTokenFailureAction {
    /** Reuse the cached token. */
    FALLBACK_TO_CACHED_TOKEN,

    /** Network is unavailable: enter standby or retry. */
    ENTER_STANDBY_OR_RETRY,

    /** Terminal authentication failure. */
    FAIL_TERMINAL_AUTH,
}
