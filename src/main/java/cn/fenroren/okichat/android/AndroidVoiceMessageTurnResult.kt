/*
 * Result of a voice turn: transcript, reply text and audio, and any capability actions, which
 * default to none.
 */
package cn.fenroren.okichat.android

data class AndroidVoiceMessageTurnResult(
    val transcript: String,
    val replyText: String,
    val replyAudioData: ByteArray,
    val replyAudioMimeType: String,
    val replyDurationSeconds: Double,
    val capabilityActions: List<AndroidServerCapabilityAction> = emptyList(),
)
