package cn.fenroren.okichat.android

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Voice audio v1 frame envelope.
 *
 * All fixed-width integers are network (big-endian) byte order.
 *
 * offset size field
 * 0      8    magic: "OKIAUD1" followed by one zero byte
 * 8      1    version: 1
 * 9      1    PCM format: 0 = s16le, mono
 * 10     2    header bytes: 44 for v1
 * 12     8    capture sequence
 * 20     8    capture-start timestamp, microseconds
 * 28     8    capture-end timestamp, microseconds
 * 36     4    sample rate, Hz
 * 40     4    sample count
 * 44     n    mono s16le PCM; n == sample count * 2
 */
internal object VoiceAudioEnvelopeV1 {
    const val HEADER_BYTES = 44

    val MAGIC: ByteArray = byteArrayOf(
        0x4f, 0x4b, 0x49, 0x41, 0x55, 0x44, 0x31, 0x00,
    )

    fun encode(frame: VoiceCapturedAudioFrame): ByteArray? {
        // Rejects empty or odd-length PCM, since each s16 sample takes two bytes, and timestamps
        // that do not increase.
        if (frame.pcm.isEmpty() || frame.pcm.size % 2 != 0 ||
            frame.captureEndUs <= frame.captureStartUs
        ) {
            return null
        }
        val sampleCount = frame.pcm.size / 2
        // For example, 960 bytes at 24,000 Hz is 480 samples, so 20,000 µs is expected.
        val expectedDurationUs = sampleCount * 1_000_000L / frame.sampleRate
        val declaredDurationUs = frame.captureEndUs - frame.captureStartUs
        // Allow up to 2 ms of timestamp jitter; more is a framing failure.
        if (kotlin.math.abs(declaredDurationUs - expectedDurationUs) > 2_000L) {
            return null
        }

        // Field order here must match the offsets in the layout table and the reads in decode.
        return ByteBuffer.allocate(HEADER_BYTES + frame.pcm.size)
            .order(ByteOrder.BIG_ENDIAN)
            .put(MAGIC)
            .put(1)
            .put(0)
            .putShort(HEADER_BYTES.toShort())
            .putLong(frame.sequence)
            .putLong(frame.captureStartUs)
            .putLong(frame.captureEndUs)
            .putInt(frame.sampleRate)
            .putInt(sampleCount)
            .put(frame.pcm)
            .array()
    }

    fun decode(bytes: ByteArray): VoiceCapturedAudioFrame? {
        if (bytes.size < HEADER_BYTES) return null

        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val magic = ByteArray(MAGIC.size).also(buffer::get)
        // Only version 1 is accepted; the magic check compares all eight bytes.
        if (!magic.contentEquals(MAGIC) || buffer.get() != 1.toByte()) return null

        // PCM format and header size are skipped.
        buffer.get()
        buffer.short
        val sequence = buffer.long
        val captureStartUs = buffer.long
        val captureEndUs = buffer.long
        val sampleRate = buffer.int
        val sampleCount = buffer.int
        if (sampleCount < 0) return null
        // Computed in Long so a huge declared count cannot wrap around and match the array length;
        // the size must be exact, with no trailing bytes.
        val expectedBytes = HEADER_BYTES.toLong() + sampleCount.toLong() * 2L
        if (bytes.size.toLong() != expectedBytes) {
            return null
        }

        val pcm = ByteArray(sampleCount * 2)
        buffer.get(pcm)
        return VoiceCapturedAudioFrame(pcm, sequence, captureStartUs, captureEndUs, sampleRate)
    }
}
