/*
 * Holds a recorded voice message's raw audio, MIME type and duration in seconds.
 */
package cn.fenroren.okichat.android

data class AndroidVoiceMessageRecording(
    val audioData: ByteArray,
    val mimeType: String,
    val durationSeconds: Double,
)
