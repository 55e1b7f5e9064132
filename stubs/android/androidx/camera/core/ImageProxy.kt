// Stand-in for androidx.camera.core.ImageProxy (CameraX, served only by Google's repository), and
// the frames the stand-in camera makes: a plain picture of one colour per lens (front warm, back
// cool), or what a run points the back lens at, as YUV_420_888 for analysis and as a JPEG still
// for capture.
package androidx.camera.core

import android.graphics.ImageFormat
import android.os.SystemClock
import android.util.Size
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO

interface ImageInfo {
    val timestamp: Long
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }

    val width: Int
    val height: Int
    val format: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo

    override fun close()
}

internal object StandInFrames {
    private const val STILL_WIDTH = 1280
    private const val STILL_HEIGHT = 960

    /** What the back camera is pointed at when a run sets it (a QR code, say); its grey levels are the frames' Y plane. */
    @Volatile
    var backScene: BufferedImage? = null

    fun analysisFrame(selector: CameraSelector, size: Size, onClose: () -> Unit): ImageProxy {
        val (y, u, v) = yuvOf(rgbOf(selector))
        val chroma = Size((size.width + 1) / 2, (size.height + 1) / 2)
        val scene = backScene?.takeIf { selector.lensFacing == CameraSelector.LENS_FACING_BACK }
        return Frame(
            size.width,
            size.height,
            ImageFormat.YUV_420_888,
            arrayOf(
                Plane(scene?.let { lumaOf(it, size) } ?: filled(size.width * size.height, y), size.width, 1),
                Plane(filled(chroma.width * chroma.height, u), chroma.width, 1),
                Plane(filled(chroma.width * chroma.height, v), chroma.width, 1),
            ),
            onClose,
        )
    }

    fun stillFrame(selector: CameraSelector): ImageProxy {
        val image = BufferedImage(STILL_WIDTH, STILL_HEIGHT, BufferedImage.TYPE_INT_RGB)
        val rgb = rgbOf(selector)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color(rgb)
        graphics.fillRect(0, 0, STILL_WIDTH, STILL_HEIGHT)
        graphics.dispose()
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        return Frame(STILL_WIDTH, STILL_HEIGHT, ImageFormat.JPEG, arrayOf(Plane(ByteBuffer.wrap(jpeg), 0, 0)), {})
    }

    private fun rgbOf(selector: CameraSelector): Int =
        if (selector.lensFacing == CameraSelector.LENS_FACING_FRONT) 0xE8A27C else 0x6F9FD8

    private fun yuvOf(rgb: Int): Triple<Byte, Byte, Byte> {
        val r = (rgb shr 16) and 0xff
        val g = (rgb shr 8) and 0xff
        val b = rgb and 0xff
        val y = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255)
        val u = (128 - 0.169 * r - 0.331 * g + 0.5 * b).toInt().coerceIn(0, 255)
        val v = (128 + 0.5 * r - 0.419 * g - 0.081 * b).toInt().coerceIn(0, 255)
        return Triple(y.toByte(), u.toByte(), v.toByte())
    }

    /** The scene drawn in the middle of a white frame at its own aspect ratio. */
    private fun lumaOf(scene: BufferedImage, size: Size): ByteBuffer {
        val grey = BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY)
        val side = minOf(size.width, size.height)
        grey.createGraphics().apply {
            color = java.awt.Color.WHITE
            fillRect(0, 0, size.width, size.height)
            drawImage(scene, (size.width - side) / 2, (size.height - side) / 2, side, side, null)
            dispose()
        }
        return ByteBuffer.wrap((grey.raster.dataBuffer as java.awt.image.DataBufferByte).data)
    }

    private fun filled(size: Int, value: Byte): ByteBuffer = ByteBuffer.wrap(ByteArray(size) { value })

    private class Plane(override val buffer: ByteBuffer, override val rowStride: Int, override val pixelStride: Int) :
        ImageProxy.PlaneProxy

    private class Frame(
        override val width: Int,
        override val height: Int,
        override val format: Int,
        override val planes: Array<ImageProxy.PlaneProxy>,
        private val onClose: () -> Unit,
    ) : ImageProxy {
        override val imageInfo: ImageInfo = object : ImageInfo {
            override val timestamp = SystemClock.elapsedRealtimeNanos()
            override val rotationDegrees = 0
        }

        override fun close() = onClose()
    }
}
