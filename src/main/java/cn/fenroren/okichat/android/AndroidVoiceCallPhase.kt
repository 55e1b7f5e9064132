package cn.fenroren.okichat.android

/**
 * Where a voice call stands. RECONNECTING also carries the standby hold (told apart by
 * AndroidVoiceCallUiState.isStandbyHold); ENDED is final, FAILED can be retried.
 */
enum class AndroidVoiceCallPhase {
    CONNECTING,
    PREPARING,
    LISTENING,
    THINKING,
    SPEAKING,
    RECONNECTING,
    QUOTA_PAUSED,
    FAILED,
    ENDED,
}
