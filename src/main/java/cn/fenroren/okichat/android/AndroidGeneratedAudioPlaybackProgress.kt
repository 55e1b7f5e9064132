/*
 * Tracks the playback position and converts between seconds and a progress fraction clamped to
 * 0–1.
 */
package cn.fenroren.okichat.android

data class AndroidGeneratedAudioPlaybackProgress(
    val isPlaying: Boolean = false,
    val currentSeconds: Double = 0.0,
    val durationSeconds: Double = 0.0
) {
    /**
     * A duration of zero or less yields 0; for example, 30 of 120 seconds gives 0.25.
     */
    val fraction: Float
        get() = if (durationSeconds <= 0.0) {
            0f
        } else {
            (currentSeconds / durationSeconds).toFloat().coerceIn(0f, 1f)
        }

    fun seekTargetSeconds(fraction: Float): Double =
        (durationSeconds * fraction.coerceIn(0f, 1f))
            .coerceAtLeast(0.0)
}
