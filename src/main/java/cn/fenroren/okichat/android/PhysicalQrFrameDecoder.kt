/*
 * Decodes QR codes from a camera frame's luminance plane using ZXing. decode copies the first
 * image plane into a packed width * height array through extractLuminance, tries a centered square
 * crop and then the full frame, and tries each region with HybridBinarizer before
 * GlobalHistogramBinarizer. One reader instance holds the decode hints and its own state across
 * every attempt and is reset after each one.
 */
package cn.fenroren.okichat.android

import androidx.camera.core.ImageProxy

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer

import kotlin.math.roundToInt

class PhysicalQrFrameDecoder {

    /**
     * Hints are set once here so that decodeWithState can reuse them: QR only, UTF-8 text, the
     * slower thorough search, and light-on-dark codes as well.
     */
    private val reader: MultiFormatReader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.CHARACTER_SET to "UTF-8",
                DecodeHintType.TRY_HARDER to true,
                DecodeHintType.ALSO_INVERTED to true,
            ),
        )
    }

    /**
     * Returns null when there is no plane, the size is not positive, the luminance copy fails, or
     * neither region decodes.
     */
    fun decode(image: ImageProxy): String? {
        val plane = image.planes.firstOrNull() ?: return null
        val width = image.width
        val height = image.height
        if (width <= 0 || height <= 0) return null

        val luminance = extractLuminance(plane, width, height) ?: return null
        // Try a centered square crop first, then fall back to the full frame.
        val center = (minOf(width, height) * 0.78f).roundToInt().coerceAtLeast(64)
        // The crop is skipped when it would cover the whole frame, such as a 50x50 frame where the
        // side of 64 is not smaller. The coerceAtMost calls keep the crop inside a dimension that
        // is smaller than the side.
        if (center < width || center < height) {
            val left = ((width - center) / 2).coerceAtLeast(0)
            val top = ((height - center) / 2).coerceAtLeast(0)
            val cropped = PlanarYUVLuminanceSource(
                luminance,
                width,
                height,
                left,
                top,
                center.coerceAtMost(width - left),
                center.coerceAtMost(height - top),
                false,
            )
            // A hit on the crop returns at once, so the full frame is decoded only after the crop
            // fails.
            decodeSource(cropped)?.let { return it }
        }

        return decodeSource(
            PlanarYUVLuminanceSource(
                luminance,
                width,
                height,
                0,
                0,
                width,
                height,
                false,
            ),
        )
    }

    private fun decodeSource(source: LuminanceSource): String? =
        tryDecode(BinaryBitmap(HybridBinarizer(source)))
            ?: tryDecode(BinaryBitmap(GlobalHistogramBinarizer(source)))

    /**
     * Any decode exception, including not finding a code, becomes null. reset runs after every
     * attempt, successful or not, so no state leaks into the next bitmap.
     */
    private fun tryDecode(bitmap: BinaryBitmap): String? =
        runCatching { reader.decodeWithState(bitmap)?.text }
            .getOrNull()
            .also { reader.reset() }

    // Copies the Y plane into a tightly packed width * height array, honoring row and pixel strides.
    private fun extractLuminance(plane: ImageProxy.PlaneProxy, width: Int, height: Int): ByteArray? {
        // Any exception during the copy, such as a buffer underflow, makes the whole result null.
        return runCatching {
            val buffer = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride
            // Rewinding makes the copy start at byte 0 even if the buffer was read before.
            buffer.rewind()

            val expected = ByteArray(width * height)
            // This fast path applies when rows carry no padding and pixels are adjacent.
            if (pixelStride == 1 && rowStride == width) {
                buffer.get(expected, 0, expected.size)
                return expected
            }

            var offset = 0
            val rowBytes = ByteArray(rowStride)
            for (row in 0 until height) {
                // A row needs only the bytes up to its last pixel. With width 4 and pixelStride 2
                // that is 3 * 2 + 1 = 7 bytes, because the final row in the buffer may be shorter
                // than rowStride.
                val rowLimit = if (pixelStride == 1) width else (width - 1) * pixelStride + 1
                val remaining = buffer.remaining()
                // When the buffer runs out early, the remaining rows stay zero-filled.
                if (remaining <= 0) break
                val read = minOf(rowLimit, minOf(remaining, rowStride))
                buffer.get(rowBytes, 0, read)

                if (pixelStride == 1) {
                    System.arraycopy(rowBytes, 0, expected, offset, minOf(width, read))
                } else {
                    for (col in 0 until width) {
                        val srcIndex = col * pixelStride
                        // This guards short final rows, where `read` is less than the last pixel's
                        // offset.
                        if (srcIndex < read) {
                            expected[offset + col] = rowBytes[srcIndex]
                        }
                    }
                }
                offset += width
                // Padding after a row is skipped, but not after the last row. `read` never exceeds
                // rowStride, so skip is never negative. If fewer than skip bytes remain, the
                // position is left unchanged.
                if (row < height - 1) {
                    val skip = rowStride - read
                    if (skip > 0 && buffer.remaining() >= skip) {
                        buffer.position(buffer.position() + skip)
                    }
                }
            }
            expected
        }.getOrNull()
    }
}
