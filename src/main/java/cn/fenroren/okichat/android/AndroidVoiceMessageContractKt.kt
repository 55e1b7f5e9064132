/*
 * Append little-endian integers to a byte stream, lowest byte first: four bytes for an Int and two
 * for a short, so 0x12345678 becomes 78 56 34 12.
 */
@file:JvmName("AndroidVoiceMessageContractKt")

package cn.fenroren.okichat.android

import java.io.ByteArrayOutputStream

internal fun ByteArrayOutputStream.writeLittleEndianInt(value: Int) {
    write(value and 0xff)
    write((value ushr 8) and 0xff)
    write((value ushr 16) and 0xff)
    write((value ushr 24) and 0xff)
}

internal fun ByteArrayOutputStream.writeLittleEndianShort(value: Int) {
    write(value and 0xff)
    write((value ushr 8) and 0xff)
}
