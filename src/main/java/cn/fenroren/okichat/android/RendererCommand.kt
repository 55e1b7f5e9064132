/*
 * Builds one validated renderer command and serializes it to a JSON string. The init block rejects
 * a bad sequence, intent, face clip or yaw when the object is built, so toJson can write every
 * field without checking it again. The two companion factories fill in face mode and lighting
 * fields so that each call passes those checks.
 */
package cn.fenroren.okichat.android

import kotlin.math.PI
import org.json.JSONObject

data class RendererCommand(
    val sequence: Long,
    val bodyIntent: String? = null,
    val faceMode: RendererFaceMode = RendererFaceMode.PRESERVE,
    val faceClip: String? = null,
    val speaking: Boolean = false,
    val orbitYawRadians: Float? = null,
    val envLighting: JSONObject? = null,
    val theaterLighting: SetTheaterLighting? = null,
    val clearTheaterLighting: Boolean = false,
) {

    init {
        // The sequence must be positive, and any failed require here throws
        // IllegalArgumentException with the quoted key as its message.
        require(sequence > 0) { "RENDERER_COMMAND_SEQUENCE" }
        // An intent starts with a lowercase letter and runs 1 to 32 characters of lowercase
        // letters, digits or underscores, so "idle" passes and "Idle" or "" fail.
        require(bodyIntent == null || bodyIntent.matches(SAFE_INTENT)) { "RENDERER_BODY_INTENT" }
        require(faceClip == null || faceClip.matches(SAFE_FACE_CLIP)) { "RENDERER_FACE_CLIP" }
        // This check and the next together mean faceClip is set exactly when faceMode is EXPLICIT.
        require(faceMode != RendererFaceMode.EXPLICIT || faceClip != null) { "RENDERER_FACE_REQUIRED" }
        require(faceMode == RendererFaceMode.EXPLICIT || faceClip == null) { "RENDERER_FACE_UNEXPECTED" }
        // Yaw must lie in [-π, π] as floats, and isFinite rejects NaN and infinities.
        require(orbitYawRadians == null || (orbitYawRadians.isFinite() && orbitYawRadians in -PI.toFloat()..PI.toFloat())) {
            "RENDERER_ORBIT_YAW"
        }
    }

    fun toJson(): String = JSONObject()
        .put("sequence", sequence)
        .apply { bodyIntent?.let { put("bodyIntent", it) } }
        .put("faceMode", faceMode.wireValue)
        .apply { faceClip?.let { put("faceClip", it) } }
        .put("speaking", speaking)
        .apply { orbitYawRadians?.let { put("orbitYaw", it) } }
        .apply {
            // The branches are checked in order. An explicit clear wins, and a command with
            // neither lighting set also sends a clear, so leaving lighting out never keeps the
            // previous state. If envLighting is present it is sent as given. A theater-only
            // command sends the same object under both keys.
            when {
                clearTheaterLighting || (theaterLighting == null && envLighting == null) -> {
                    put("clearTheaterLighting", true)
                    put("envLighting", JSONObject.NULL)
                }
                envLighting != null -> {
                    put("envLighting", envLighting)
                    theaterLighting?.let { put("theaterLighting", it.toJsonObject()) }
                }
                theaterLighting != null -> {
                    val lighting = theaterLighting.toJsonObject()
                    put("theaterLighting", lighting)
                    put("envLighting", lighting)
                }
            }
        }
        .toString()

    companion object {
        private val SAFE_INTENT = Regex("""^[a-z][a-z0-9_]{0,31}$""")
        private val SAFE_FACE_CLIP = Regex("""^[a-z][a-z0-9_]{0,63}$""")

        // The face mode follows faceClip, DEFAULT without one and EXPLICIT with one. envLighting
        // is derived from the same lighting, so toJson takes its envLighting branch and emits both
        // keys.
        fun setTheaterLighting(
            sequence: Long,
            lighting: SetTheaterLighting,
            bodyIntent: String? = null,
            faceClip: String? = null,
            speaking: Boolean = false,
        ): RendererCommand =
            RendererCommand(
                sequence = sequence,
                bodyIntent = bodyIntent,
                faceMode = if (faceClip == null) RendererFaceMode.DEFAULT else RendererFaceMode.EXPLICIT,
                faceClip = faceClip,
                speaking = speaking,
                envLighting = lighting.toJsonObject(),
                theaterLighting = lighting,
            )

        // With the default "idle" intent and DEFAULT mode with no clip, this passes init and
        // serializes as a clear with null envLighting.
        fun clearTheaterLighting(
            sequence: Long,
            bodyIntent: String? = "idle",
        ): RendererCommand =
            RendererCommand(
                sequence = sequence,
                bodyIntent = bodyIntent,
                faceMode = RendererFaceMode.DEFAULT,
                clearTheaterLighting = true,
            )
    }
}
