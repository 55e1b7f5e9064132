/*
 * Probe outcome that passes only with no error, some captured audio and exactly the 12000 played
 * bytes of the tone.
 */
package cn.fenroren.okichat.android

internal data class VoiceAudioProbeResult(
    val capturedBytes: Int,
    val playedBytes: Int,
    val acousticEchoCancelerEnabled: Boolean,
    val error: String? = null,
) {
    val passed: Boolean
        get() = error == null &&
            capturedBytes > 0 &&
            playedBytes == EXPECTED_PLAYED_BYTES

    companion object {
        const val EXPECTED_PLAYED_BYTES = 24_000 * 2 / 4
    }
}
