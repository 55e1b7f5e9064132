/*
 * Fixes 16-bit mono PCM parameters for uplink and downlink audio.
 */
package cn.fenroren.okichat.android

object VoicePcm {
    const val UPLINK_SAMPLE_RATE = 16_000

    const val DOWNLINK_SAMPLE_RATE = 24_000

    const val CHANNELS = 1

    const val BYTES_PER_SAMPLE = 2

    const val CAPTURE_FRAME_MILLIS = 20

    /**
     * 16000 × 20 / 1000 gives 320 samples, and 320 samples × 2 bytes gives 640 bytes per frame.
     */
    const val CAPTURE_FRAME_BYTES =
        UPLINK_SAMPLE_RATE * CAPTURE_FRAME_MILLIS / 1_000 * BYTES_PER_SAMPLE
}
