/*
 * Read-only record of one captured camera frame, tagged with the camera generation and lens it
 * came from.
 */
package cn.fenroren.okichat.android

data class AndroidWorldCameraFrame(
    val imageDataUrl: String,
    val capturedAtNanos: Long,
    val cameraGeneration: Long,
    val lens: CameraLens,
    val mirrored: Boolean,
    val pixelWidth: Int,
    val pixelHeight: Int,
)
