/*
 * Converts UInt to a signed Int and back by keeping the bits, so 4294967295 crosses as -1 and
 * takes four bytes.
 */
package uniffi.els

import java.nio.ByteBuffer

public object FfiConverterUInt: FfiConverter<UInt, Int> {
    override fun lift(value: Int): UInt {
        return value.toUInt()
    }

    /**
     * read reuses lift, so buffer and direct values convert alike.
     */
    override fun read(buf: ByteBuffer): UInt {
        return lift(buf.getInt())
    }

    override fun lower(value: UInt): Int {
        return value.toInt()
    }

    override fun allocationSize(value: UInt) = 4L

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}
