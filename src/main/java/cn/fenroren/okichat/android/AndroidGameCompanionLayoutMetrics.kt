/*
 * Keeps a companion's center inside the viewport less its safe insets, with the bounds shifted by
 * a center offset; clampedCenter builds per-axis limits and passes each axis to clamp.
 */
package cn.fenroren.okichat.android

data class AndroidGameCompanionLayoutMetrics(
    val viewportWidth: Float,
    val viewportHeight: Float,
    val companionWidth: Float,
    val companionHeight: Float,
    val companionCenterOffsetX: Float = 0f,
    val companionCenterOffsetY: Float = 0f,
    val safeInsets: AndroidGameCompanionInsets = AndroidGameCompanionInsets(),
) {
    fun clampedCenter(proposedX: Float, proposedY: Float): Pair<Float, Float> {
        if (viewportWidth <= 0f || viewportHeight <= 0f) return 0f to 0f
        val halfWidth = companionWidth.coerceAtLeast(0f) / 2f
        val halfHeight = companionHeight.coerceAtLeast(0f) / 2f
        // Example: a viewport 400 wide with a companion 100 wide and no insets or offset gives
        // minX 50 and maxX 350, so a proposed 380 becomes 350.
        val minX = safeInsets.leading - companionCenterOffsetX + halfWidth
        val maxX = viewportWidth - safeInsets.trailing - companionCenterOffsetX - halfWidth
        val minY = safeInsets.top - companionCenterOffsetY + halfHeight
        val maxY = viewportHeight - safeInsets.bottom - companionCenterOffsetY - halfHeight
        return clamp(proposedX, minX, maxX) to clamp(proposedY, minY, maxY)
    }

    private fun clamp(value: Float, min: Float, max: Float): Float {
        // A NaN or infinite input, or a companion wider than the usable area, falls back to the
        // midpoint of the bounds.
        if (!value.isFinite() || min > max) return (min + max) / 2f
        return value.coerceIn(min, max)
    }
}
