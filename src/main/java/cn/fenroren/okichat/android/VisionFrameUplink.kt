/*
 * Builds the JSON text of one vision_frame message: type and session_generation are always set,
 * request_id only when non-blank, and image is either the given data URL or JSON null. Frame
 * metadata fields are added only when their values are non-null.
 */
package cn.fenroren.okichat.android

import java.util.Locale
import org.json.JSONObject

object VisionFrameUplink {
    fun payload(
        imageDataUrl: String?,
        requestId: String?,
        sessionGeneration: Long,
        frameAgeUs: Long? = null,
        cameraLens: CameraLens? = null,
        mirrored: Boolean? = null,
        pixelWidth: Int? = null,
        pixelHeight: Int? = null,
    ): String {
        val root = JSONObject()
            .put("type", "vision_frame")
            .put("session_generation", sessionGeneration)
        if (!requestId.isNullOrBlank()) {
            root.put("request_id", requestId)
        }
        root.put("image", imageDataUrl ?: JSONObject.NULL)
        // Frame metadata is only sent alongside an actual image.
        if (imageDataUrl != null) {
            frameAgeUs?.let { root.put("frame_age_us", it) }
            cameraLens?.let { root.put("camera_position", it.name.lowercase(Locale.ROOT)) }
            mirrored?.let { root.put("mirrored", it) }
            // Non-positive dimensions are dropped, not sent, so a width of 0 leaves pixel_width
            // out.
            pixelWidth?.takeIf { it > 0 }?.let { root.put("pixel_width", it) }
            pixelHeight?.takeIf { it > 0 }?.let { root.put("pixel_height", it) }
        }
        return root.toString()
    }
}
