/*
 * Holds a point whose coordinates must be finite and inside the unit square, throwing otherwise;
 * createOrNull turns that failure into null instead.
 */
package cn.fenroren.okichat.android

data class AndroidNormalizedPoint(
    val x: Double,
    val y: Double,
) {
    init {
        require(x.isFinite() && y.isFinite()) { "Coordinates must be finite" }
        require(x in 0.0..1.0 && y in 0.0..1.0) { "Coordinates must be in [0.0, 1.0]" }
    }

    companion object {
        fun createOrNull(x: Double, y: Double): AndroidNormalizedPoint? =
            runCatching { AndroidNormalizedPoint(x, y) }.getOrNull()
    }
}
