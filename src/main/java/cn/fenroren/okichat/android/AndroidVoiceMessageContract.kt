/*
 * Stateless helpers for voice messages: each result depends only on the arguments and constants.
 * They clamp and display durations, size the bubble and insert recognised text into a draft. They
 * also build mono 16-bit WAV bytes, resample little-endian PCM16 linearly and make small yes/no
 * decisions for commit, the cancel drag, discarding and listened marking.
 */
package cn.fenroren.okichat.android

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ceil
import kotlin.math.roundToInt

object AndroidVoiceMessageContract {
    const val REPLY_SAMPLE_RATE = 24_000
    const val OUTGOING_SAMPLE_RATE = 16_000
    const val START_TIMEOUT_MILLIS = 12_000L
    const val REPLY_TIMEOUT_MILLIS = 45_000L
    const val MAXIMUM_DURATION_SECONDS = 60.0
    const val MINIMUM_DURATION_SECONDS = 0.8
    /**
     * shouldCancel is true only when the translation is more negative than this, so -60 cancels
     * and -40 does not.
     */
    const val CANCEL_DRAG_THRESHOLD_DP = -52f

    fun boundedDuration(durationSeconds: Double): Double {
        return durationSeconds.coerceIn(0.0, MAXIMUM_DURATION_SECONDS)
    }

    fun displayDurationSeconds(durationSeconds: Double?): Int {
        // null counts as one second and ceil rounds up, so 1.2 gives 2; zero or negative input
        // yields 0 and is lifted to 1.
        val rounded = ceil(durationSeconds ?: 1.0).toInt()
        return rounded.coerceAtLeast(1)
    }

    fun bubbleWidthDp(durationSeconds: Double?): Float {
        val normalized = displayDurationSeconds(durationSeconds)
        // Example: 10 s gives 104 + 21 = 125; 1 s gives 106.1, raised to the 108 floor; from 51 s
        // the sum passes 210 and is capped.
        return (104f + normalized * 2.1f).coerceIn(108f, 210f)
    }

    fun insertSpeechTranscript(
        baseDraft: String,
        recognition: String,
        cursorOffset: Int?,
    ): AndroidSpeechDraftUpdate {
        val sanitized = recognition.trim()
        // An out-of-range offset is clamped first; a null cursor, or one at or past the end, takes
        // the append path below.
        var location = cursorOffset?.coerceIn(0, baseDraft.length)
        // Never place the cursor between the halves of a surrogate pair.
        if (
            location != null &&
            location in 1 until baseDraft.length &&
            baseDraft[location - 1].isHighSurrogate() &&
            baseDraft[location].isLowSurrogate()
        ) {
            location += 1
        }
        // Empty recognition leaves the draft unchanged and keeps the cursor, defaulting to the
        // end.
        if (sanitized.isEmpty()) return AndroidSpeechDraftUpdate(baseDraft, location ?: baseDraft.length)
        // Appending trims the whole draft and joins with one space: "hi  " plus "there" gives "hi
        // there" with the cursor at 8.
        if (location == null || location >= baseDraft.length) {
            val trimmedDraft = baseDraft.trim()
            val nextText = if (trimmedDraft.isNotEmpty()) "$trimmedDraft $sanitized" else sanitized
            return AndroidSpeechDraftUpdate(nextText, nextText.length)
        }
        // Insertion mid-text adds no spaces: "abcd" at offset 2 with "X" gives "abXcd" and cursor
        // 3.
        val nextText = baseDraft.substring(0, location) + sanitized +
            baseDraft.substring(location)
        return AndroidSpeechDraftUpdate(nextText, location + sanitized.length)
    }

    fun wavData(pcm16: ByteArray, sampleRate: Int): ByteArray {
        require(sampleRate > 0) { "sample rate must be positive" }
        require(pcm16.size % 2 == 0) { "PCM16 byte count must be even" }
        // Mono 16-bit gives blockAlign 2, so at 16000 Hz byteRate is 32000.
        val channelCount = 1
        val bitsPerSample = 16
        val blockAlign = channelCount * bitsPerSample / 8
        val byteRate = sampleRate * blockAlign
        return ByteArrayOutputStream(44 + pcm16.size).apply {
            write("RIFF".toByteArray(Charsets.US_ASCII))
            // The RIFF size counts everything after this field: the remaining 36 header bytes plus
            // the sample data.
            writeLittleEndianInt(36 + pcm16.size)
            write("WAVEfmt ".toByteArray(Charsets.US_ASCII))
            // In the WAV format, fmt chunk length 16 and format tag 1 denote uncompressed PCM.
            writeLittleEndianInt(16)
            writeLittleEndianShort(1)
            writeLittleEndianShort(channelCount)
            writeLittleEndianInt(sampleRate)
            writeLittleEndianInt(byteRate)
            writeLittleEndianShort(blockAlign)
            writeLittleEndianShort(bitsPerSample)
            write("data".toByteArray(Charsets.US_ASCII))
            writeLittleEndianInt(pcm16.size)
            write(pcm16)
        }.toByteArray()
    }

    fun resamplePcm16(pcm16: ByteArray, inputRate: Int, outputRate: Int): ByteArray? {
        // null signals unusable input: empty or odd-length data, or a non-positive rate.
        if (pcm16.isEmpty() || pcm16.size % 2 != 0 || inputRate <= 0 || outputRate <= 0) return null
        if (inputRate == outputRate) return pcm16.copyOf()
        val samples = ShortArray(pcm16.size / 2)
        ByteBuffer.wrap(pcm16)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
            .get(samples)
        if (samples.isEmpty()) return null
        // Example: 160 samples converted from 16000 to 24000 give 240 output samples.
        val outputCount = (samples.size * outputRate.toDouble() / inputRate)
            .roundToInt()
            .coerceAtLeast(1)
        val output = ByteBuffer.allocate(outputCount * 2)
            .order(ByteOrder.LITTLE_ENDIAN)
        // Linear interpolation between neighbouring input samples.
        repeat(outputCount) { index ->
            val sourcePosition = index.toDouble() * inputRate.toDouble() /
                outputRate.toDouble()
            val sourceIndex = sourcePosition.toInt()
                .coerceIn(0, samples.lastIndex)
            val nextIndex = (sourceIndex + 1)
                .coerceAtMost(samples.lastIndex)
            val fraction = sourcePosition - sourceIndex
            val interpolated = samples[sourceIndex] +
                (samples[nextIndex] - samples[sourceIndex]) * fraction
            output.putShort(
                interpolated.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort(),
            )
        }
        return output.array()
    }

    fun pcm16ByteCount(durationSeconds: Double, sampleRate: Int): Int {
        if (durationSeconds <= 0 || sampleRate <= 0) return 0
        // Any positive duration yields at least one frame; 0.5 s at 16000 gives 8000 frames, which
        // is 16000 bytes.
        val frames = (durationSeconds * sampleRate).roundToInt().coerceAtLeast(1)
        return frames * 2
    }

    fun canCommit(durationSeconds: Double): Boolean {
        return durationSeconds >= MINIMUM_DURATION_SECONDS
    }

    fun pcmDurationSeconds(pcm16ByteCount: Int, sampleRate: Int): Double {
        if (pcm16ByteCount <= 0 || sampleRate <= 0) return 0.0
        // This inverts pcm16ByteCount: 32000 bytes at 16000 give 1.0 s.
        return pcm16ByteCount / (sampleRate.toDouble() * 2.0)
    }

    fun shouldCancel(verticalTranslationDp: Float): Boolean {
        return verticalTranslationDp < CANCEL_DRAG_THRESHOLD_DP
    }

    fun shouldDiscardOutgoingBubble(receivedTranscript: Boolean): Boolean {
        return !receivedTranscript
    }

    fun shouldMarkListened(
        isUser: Boolean,
        playbackCompletedSuccessfully: Boolean,
    ): Boolean {
        // Only non-user messages whose playback finished successfully qualify.
        return !isUser && playbackCompletedSuccessfully
    }
}
