/*
 * Holds one captured PCM chunk with its sequence number and capture span in microseconds.
 */
package cn.fenroren.okichat.android

data class VoiceCapturedAudioFrame(
    val pcm: ByteArray,
    val sequence: Long,
    val captureStartUs: Long,
    val captureEndUs: Long,
    val sampleRate: Int = VoicePcm.UPLINK_SAMPLE_RATE,
)
