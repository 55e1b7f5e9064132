/*
 * The outcomes that VoiceStatePhaseClassifier.consume returns for a received voice_state message.
 */
package cn.fenroren.okichat.android

internal enum class VoiceStateReceiptOutcome {
    INITIAL_HANDSHAKE_COMPLETED,
    RECONNECT_HANDSHAKE_COMPLETED,
    MID_CALL_UPDATE,
    IGNORED_BEFORE_CONTEXT,
}
