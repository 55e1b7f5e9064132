package cn.fenroren.okichat.android

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Turns an encoded downlink clip into the 24 kHz mono PCM16 that VoiceDuplexAudioEngine plays.
 * Only WAV clips holding 16-bit PCM are read here: channels are averaged and the rate is
 * resampled linearly. Anything else gives null, and the call hands the clip to
 * AndroidVoiceEncodedAudioPlayer instead.
 */
internal object AndroidVoiceAudioDecoder {
    class Decoded(val pcm: ByteArray, val sampleRate: Int)

    fun decode(bytes: ByteArray): Decoded? = runCatching {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (bytes.size < 12 || tag(buffer, 0) != "RIFF" || tag(buffer, 8) != "WAVE") return null
        var channels = 0
        var sampleRate = 0
        var bitsPerSample = 0
        var offset = 12
        // Chunks are walked in order; fmt must come before data, and odd chunk sizes are padded.
        while (offset + 8 <= bytes.size) {
            val id = tag(buffer, offset)
            val size = buffer.getInt(offset + 4)
            val body = offset + 8
            if (size < 0 || body + size > bytes.size) return null
            if (id == "fmt ") {
                if (buffer.getShort(body).toInt() != 1) return null
                channels = buffer.getShort(body + 2).toInt()
                sampleRate = buffer.getInt(body + 4)
                bitsPerSample = buffer.getShort(body + 14).toInt()
            } else if (id == "data") {
                if (channels <= 0 || sampleRate <= 0 || bitsPerSample != 16) return null
                val mono = mixToMono(buffer, body, size, channels)
                if (mono.isEmpty()) return null
                return Decoded(toBytes(resample(mono, sampleRate, VoicePcm.DOWNLINK_SAMPLE_RATE)), VoicePcm.DOWNLINK_SAMPLE_RATE)
            }
            offset = body + size + (size and 1)
        }
        null
    }.getOrNull()

    private fun tag(buffer: ByteBuffer, offset: Int): String =
        String(ByteArray(4) { buffer.get(offset + it) }, Charsets.US_ASCII)

    private fun mixToMono(buffer: ByteBuffer, start: Int, size: Int, channels: Int): ShortArray {
        val frames = size / (2 * channels)
        return ShortArray(frames) { frame ->
            var sum = 0
            for (channel in 0 until channels) {
                sum += buffer.getShort(start + (frame * channels + channel) * 2)
            }
            (sum / channels).toShort()
        }
    }

    private fun resample(source: ShortArray, fromRate: Int, toRate: Int): ShortArray {
        if (fromRate == toRate) return source
        val length = (source.size.toLong() * toRate / fromRate).toInt().coerceAtLeast(1)
        return ShortArray(length) { index ->
            val position = index.toDouble() * fromRate / toRate
            val left = position.toInt().coerceAtMost(source.lastIndex)
            val right = (left + 1).coerceAtMost(source.lastIndex)
            val fraction = position - left
            (source[left] + (source[right] - source[left]) * fraction).toInt().toShort()
        }
    }

    private fun toBytes(samples: ShortArray): ByteArray {
        val out = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { out.putShort(it) }
        return out.array()
    }
}
