/*
 * Converts companion centers between pixel and viewport-relative form, picks the center to draw
 * from a saved or default position, and builds the preference key each game's placement is stored
 * under.
 */
package cn.fenroren.okichat.android

object AndroidGameCompanionPlacement {
    private const val STORAGE_PREFIX = "okichat.gameCompanionPlacement.v1.portrait."

    fun normalizedPoint(centerX: Float, centerY: Float, viewportWidth: Float, viewportHeight: Float): AndroidNormalizedPoint? {
        // A non-positive viewport would divide by zero, so no point is produced.
        if (viewportWidth <= 0f || viewportHeight <= 0f) return null
        return AndroidNormalizedPoint.createOrNull(
            (centerX / viewportWidth).toDouble(),
            (centerY / viewportHeight).toDouble(),
        )
    }

    fun center(
        normalizedPoint: AndroidNormalizedPoint,
        viewportWidth: Float,
        viewportHeight: Float,
    ): Pair<Float, Float> {
        return (viewportWidth * normalizedPoint.x).toFloat() to (viewportHeight * normalizedPoint.y).toFloat()
    }

    fun resolvedCenter(
        userPosition: AndroidNormalizedPoint?,
        defaultCenterX: Float,
        defaultCenterY: Float,
        metrics: AndroidGameCompanionLayoutMetrics,
    ): Pair<Float, Float> {
        // A saved point is scaled by the current viewport, so it follows size changes; either
        // source is then clamped.
        val (x, y) = userPosition?.let { center(it, metrics.viewportWidth, metrics.viewportHeight) }
            ?: (defaultCenterX to defaultCenterY)
        return metrics.clampedCenter(x, y)
    }

    fun storageKey(gameID: String): String {
        // Example: " Chess 2!" becomes "chess_2_" once trimmed, lowercased and stripped of
        // characters other than letters, digits, '-' and '_'; a blank ID becomes "unknown".
        val normalized = gameID.trim().lowercase().ifEmpty { "unknown" }
        val safeId = buildString {
            normalized.forEach { char ->
                append(
                    if (char.isLetterOrDigit() || char == '-' || char == '_') char else '_',
                )
            }
        }
        return "$STORAGE_PREFIX$safeId"
    }
}
