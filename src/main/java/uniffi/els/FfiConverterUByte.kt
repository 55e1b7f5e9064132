/*
 * Converts UByte to a signed Byte and back by keeping the bits, so 255 crosses as -1 and takes one
 * buffer byte.
 */
package uniffi.els

import java.nio.ByteBuffer

public object FfiConverterUByte: FfiConverter<UByte, Byte> {
    override fun lift(value: Byte): UByte {
        return value.toUByte()
    }

    /**
     * read reuses lift, so buffer reads and direct values share one conversion.
     */
    override fun read(buf: ByteBuffer): UByte {
        return lift(buf.get())
    }

    override fun lower(value: UByte): Byte {
        return value.toByte()
    }

    override fun allocationSize(value: UByte) = 1L

    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}
