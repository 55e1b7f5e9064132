/*
 * Holds one reconnect attempt's delay, voice-state timeout and token-refresh flag.
 */
package cn.fenroren.okichat.android

internal data class VoiceReconnectAttemptPlan(
    val delayMillis: Long,
    val voiceStateTimeoutMillis: Long,
    val forceTokenRefresh: Boolean,
)
