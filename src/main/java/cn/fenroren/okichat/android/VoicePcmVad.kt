/*
 * Decides whether a chunk of 16-bit little-endian PCM holds voice by computing the root mean
 * square of a subsample of its samples, scaled into 0 to 1, and comparing it with a threshold.
 */
package cn.fenroren.okichat.android

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 简易 RMS VAD：均方根高于阈值视为有声。
 */
internal object VoicePcmVad {
    const val VOICE_RMS_THRESHOLD = 0.008f

    fun isVoiced(pcm: ByteArray, threshold: Float = VOICE_RMS_THRESHOLD): Boolean {
        val sampleCount = pcm.size / 2
        // A chunk with fewer than two whole samples is always treated as silent.
        if (sampleCount < 2) return false
        var sumSquares = 0.0
        var counted = 0
        // Caps the work at a few hundred samples: for example, 1000 samples gives stride 3, so 334
        // samples are read.
        val stride = (sampleCount / 256).coerceAtLeast(1)
        var sampleIndex = 0
        while (sampleIndex < sampleCount) {
            val byteIndex = sampleIndex * 2
            // The low byte is masked while the high byte keeps its sign, so bytes 0x00 then 0x80
            // decode to -32768.
            val sample = (
                (pcm[byteIndex].toInt() and 0xff) or
                    (pcm[byteIndex + 1].toInt() shl 8)
                ).toShort()
            val normalized = abs(sample.toFloat()) / 32768f
            sumSquares += normalized * normalized
            counted++
            sampleIndex += stride
        }
        if (counted == 0) return false
        val rms = sqrt(sumSquares / counted).toFloat()
        return rms > threshold
    }
}
