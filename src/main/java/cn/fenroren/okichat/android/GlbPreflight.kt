/*
 * Checks that a file is a complete binary glTF (GLB) version 2 container by reading its 12-byte
 * little-endian header, then hashes the whole file with SHA-256. Each failed check returns early
 * with an invalid GlbPreflightResult that carries an error message and no hash. The file is read a
 * second time for the digest only after every header check passes.
 */
package cn.fenroren.okichat.android

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

internal object GlbPreflight {
    private const val GLB_MAGIC = 0x46546C67
    private const val GLB_VERSION = 2
    private const val GLB_HEADER_BYTES = 12

    fun inspect(file: File): GlbPreflightResult {
        // A missing path or a directory gives byteCount 0 instead of a length.
        if (!file.isFile) {
            return GlbPreflightResult(
                isValid = false,
                byteCount = 0,
                sha256 = null,
                error = "GLB file is missing",
            )
        }
        val actualLength = file.length()
        if (actualLength < GLB_HEADER_BYTES.toLong()) {
            return GlbPreflightResult(
                isValid = false,
                byteCount = actualLength,
                sha256 = null,
                error = "GLB header is truncated",
            )
        }

        // A single read may return fewer bytes than requested, and a short read here counts as a
        // failure rather than being retried. The non-local return leaves inspect from inside use,
        // which still closes the stream.
        val header = file.inputStream().use { stream ->
            ByteArray(GLB_HEADER_BYTES).also { bytes ->
                if (stream.read(bytes) != GLB_HEADER_BYTES) {
                    return GlbPreflightResult(
                        isValid = false,
                        byteCount = actualLength,
                        sha256 = null,
                        error = "GLB header read failed",
                    )
                }
            }
        }
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val magic = buffer.int
        val version = buffer.int
        // The length field is an unsigned 32-bit value. Going through UInt keeps large values
        // positive, so a raw -1 becomes 4294967295 and still compares correctly with
        // File.length().
        val declaredLength = buffer.int.toUInt().toLong()
        // The checks run in this order, and only the first one that fails is reported.
        val validationError = when {
            magic != GLB_MAGIC -> "GLB magic is invalid"
            version != GLB_VERSION -> "GLB version $version is unsupported"
            declaredLength != actualLength -> "GLB length mismatch: declared=$declaredLength actual=$actualLength"
            else -> null
        }
        if (validationError != null) {
            return GlbPreflightResult(
                isValid = false,
                byteCount = actualLength,
                sha256 = null,
                error = validationError,
            )
        }

        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                // read returns -1 at end of stream, and each chunk, even a partial one, is
                // digested using its actual byte count.
                val read = stream.read(buffer)
                if (read < 0) {
                    break
                }
                digest.update(buffer, 0, read)
            }
        }
        // The digest is written as 64 lowercase hex characters, two per byte.
        return GlbPreflightResult(
            isValid = true,
            byteCount = actualLength,
            sha256 = digest.digest().joinToString(separator = "") { "%02x".format(it) },
            error = null,
        )
    }
}
