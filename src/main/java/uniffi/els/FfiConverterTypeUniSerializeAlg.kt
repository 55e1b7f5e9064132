/*
 * Stores a UniSerializeAlg as a four-byte int equal to its ordinal plus one, so NONE is 1,
 * PROTO_BUF 2 and JSON 3.
 */
package uniffi.els

import java.nio.ByteBuffer

object FfiConverterTypeUniSerializeAlg: FfiConverterRustBuffer<UniSerializeAlg> {
    override fun read(buf: ByteBuffer): UniSerializeAlg {
        return try {
            // Reading 2 gives PROTO_BUF, while 0, negatives or values above 3 index outside
            // values() and become a RuntimeException.
            UniSerializeAlg.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: UniSerializeAlg) = 4L

    override fun write(value: UniSerializeAlg, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
