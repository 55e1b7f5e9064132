/*
 * Lists the categories a voice-call status hint can carry.
 */
package cn.fenroren.okichat.android

enum class VoiceCallStatusHintKind {
    WEAK_NETWORK,
    RECONNECTING_MIC_LIVE,
    STANDBY_HOLD,
    RECOVERED,
    TIMBRE_DEGRADED,
}
