// Stand-in for androidx.camera.core's focus and metering requests (CameraX, served only by
// Google's repository); the stand-in camera's focus is fixed (see Camera.kt).
package androidx.camera.core

import java.util.concurrent.TimeUnit

class MeteringPoint internal constructor(val x: Float, val y: Float)

open class MeteringPointFactory internal constructor(private val width: () -> Int, private val height: () -> Int) {
    /** Maps a view coordinate to the normalized 0..1 point the camera meters at. */
    fun createPoint(x: Float, y: Float): MeteringPoint =
        MeteringPoint(x / width().coerceAtLeast(1), y / height().coerceAtLeast(1))
}

class FocusMeteringAction private constructor(
    val point: MeteringPoint,
    val flags: Int,
    val autoCancelDurationMillis: Long,
) {
    class Builder(private val point: MeteringPoint, private val flags: Int) {
        private var autoCancelDurationMillis = 5_000L

        fun setAutoCancelDuration(duration: Long, unit: TimeUnit): Builder = apply {
            autoCancelDurationMillis = unit.toMillis(duration)
        }

        fun build(): FocusMeteringAction = FocusMeteringAction(point, flags, autoCancelDurationMillis)
    }

    companion object {
        const val FLAG_AF = 1
        const val FLAG_AE = 2
    }
}
