package cn.fenroren.okichat.android

/**
 * Bounds for converting one camera still image to JPEG.
 */
data class AndroidCameraCaptureConfig(
    val preferredInitialLens: CameraLens = CameraLens.FRONT,
    val maximumDimension: Int = 640,
    val maximumJpegBytes: Int = 512 * 1024,
) {
    /**
     * Out-of-range values throw IllegalArgumentException on construction, including through
     * copy().
     */
    init {
        require(maximumDimension in 320..2560)
        require(maximumJpegBytes in 64 * 1024..(10 * 1024 * 1024))
    }
}
