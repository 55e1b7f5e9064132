/*
 * Stores a UniLogLevel as a four-byte int equal to its ordinal plus one, so DEBUG is written as 1
 * and ERROR as 4.
 */
package uniffi.els

import java.nio.ByteBuffer

object FfiConverterTypeUniLogLevel: FfiConverterRustBuffer<UniLogLevel> {
    override fun read(buf: ByteBuffer): UniLogLevel {
        return try {
            // A stored 0 or anything above 4 falls outside values() and is rethrown as
            // RuntimeException.
            UniLogLevel.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: UniLogLevel) = 4L

    override fun write(value: UniLogLevel, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
