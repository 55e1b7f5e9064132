/*
 * Wraps raw 16-bit mono 16 kHz PCM in a 44-byte little-endian RIFF/WAVE header and converts PCM
 * byte counts to seconds.
 */
package cn.fenroren.okichat.android

import java.nio.ByteBuffer
import java.nio.ByteOrder

object AndroidPcmWav {
    const val SAMPLE_RATE = 16_000
    const val CHANNELS = 1
    const val BITS_PER_SAMPLE = 16
    const val HEADER_BYTES = 44

    fun encode(pcm: ByteArray): ByteArray {
        require(pcm.isNotEmpty() && pcm.size % 2 == 0) { "PCM16 audio must contain complete samples" }
        // 16000 × 1 × 16 / 8 gives 32000 bytes per second; blockAlign is 2 bytes per frame.
        val byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8
        val blockAlign = (CHANNELS * BITS_PER_SAMPLE / 8).toShort()
        val output = ByteBuffer.allocate(HEADER_BYTES + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            // RIFF size excludes the first 8 bytes: 36 remaining header bytes plus the data.
            putInt(36 + pcm.size)
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            putInt(16)
            // Format tag 1 marks uncompressed PCM.
            putShort(1)
            putShort(CHANNELS.toShort())
            putInt(SAMPLE_RATE)
            putInt(byteRate)
            putShort(blockAlign)
            putShort(BITS_PER_SAMPLE.toShort())
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(pcm.size)
            put(pcm)
        }
        return output.array()
    }

    /**
     * For example, 64000 bytes divided by 32000 bytes per second gives 2.0 seconds.
     */
    fun durationSeconds(pcmByteCount: Int): Double =
        pcmByteCount.toDouble() / (SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8).toDouble()
}
