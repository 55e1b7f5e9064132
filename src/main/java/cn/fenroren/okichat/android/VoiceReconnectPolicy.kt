/*
 * Fixes a three-step reconnect schedule with delays of 80, 400 and 900 ms, where only the second
 * step forces a token refresh, plus the timing limits for soft standby.
 */
package cn.fenroren.okichat.android

internal object VoiceReconnectPolicy {
    /**
     * The third attempt waits 2500 ms for voice state instead of 2200 ms.
     */
    val attempts: List<VoiceReconnectAttemptPlan> = listOf(
        VoiceReconnectAttemptPlan(
            delayMillis = 80L,
            voiceStateTimeoutMillis = 2_200L,
            forceTokenRefresh = false,
        ),
        VoiceReconnectAttemptPlan(
            delayMillis = 400L,
            voiceStateTimeoutMillis = 2_200L,
            forceTokenRefresh = true,
        ),
        VoiceReconnectAttemptPlan(
            delayMillis = 900L,
            voiceStateTimeoutMillis = 2_500L,
            forceTokenRefresh = false,
        ),
    )
    /** 软待机截止时长。 */
    const val SOFT_STANDBY_CUTOFF_MILLIS = 90_000L
    /** 软待机下的重试间隔。 */
    const val SOFT_STANDBY_RETRY_INTERVAL_MILLIS = 2_000L
}
