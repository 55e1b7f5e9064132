/*
 * Tracks rendering health as a three-step tier driven by frame durations and memory-pressure
 * signals. Each frame delta updates a slow-frame and a smooth-frame counter: one long hitch or a
 * run of slow frames lowers the tier one step, while a long smooth run raises it one step. Any
 * call that changes the tier returns the new tier paired with true for a downgrade or false for an
 * upgrade, and a call that changes nothing returns null.
 */
package cn.fenroren.okichat.android

internal class AndroidFrameHealthEvaluator {
    var tier: AndroidRenderHealthTier = AndroidRenderHealthTier.NORMAL
        private set
    private var consecutiveSlowFrames = 0
    private var consecutiveSmoothFrames = 0

    fun onFrameDeltaMs(deltaMs: Double): Pair<AndroidRenderHealthTier, Boolean>? {
        if (deltaMs > SINGLE_HITCH_THRESHOLD_MS) {
            consecutiveSlowFrames = 0
            consecutiveSmoothFrames = 0
            return stepDown()
        }

        // Example: deltas of 130, 140 and 125 ms step down on the third frame, but a 100 ms frame
        // between them restarts the count.
        if (deltaMs > SLOW_FRAME_THRESHOLD_MS) {
            consecutiveSmoothFrames = 0
            consecutiveSlowFrames += 1
            if (consecutiveSlowFrames >= CONSECUTIVE_SLOW_FRAMES_TRIGGER) {
                consecutiveSlowFrames = 0
                return stepDown()
            }
            return null
        }

        consecutiveSlowFrames = 0
        // Smooth frames are not counted at NORMAL, so after any downgrade recovery needs 120
        // smooth frames in a row, counted from the last slow frame.
        if (tier == AndroidRenderHealthTier.NORMAL) {
            consecutiveSmoothFrames = 0
            return null
        }

        consecutiveSmoothFrames += 1
        if (consecutiveSmoothFrames >= SMOOTH_RECOVERY_FRAMES) {
            consecutiveSmoothFrames = 0
            return stepUp()
        }
        return null
    }

    fun recordMemoryPressure(): Pair<AndroidRenderHealthTier, Boolean>? {
        consecutiveSlowFrames = 0
        consecutiveSmoothFrames = 0
        return stepDown()
    }

    /**
     * Returns to NORMAL without returning a change pair, so callers learn of the new tier only by
     * reading tier.
     */
    fun reset() {
        tier = AndroidRenderHealthTier.NORMAL
        consecutiveSlowFrames = 0
        consecutiveSmoothFrames = 0
    }

    private fun stepDown(): Pair<AndroidRenderHealthTier, Boolean>? {
        val next = when (tier) {
            AndroidRenderHealthTier.NORMAL -> AndroidRenderHealthTier.DEGRADED_L1
            AndroidRenderHealthTier.DEGRADED_L1 -> AndroidRenderHealthTier.DEGRADED_L2
            // At the lowest tier the tier stays put and null is returned, so repeated hitches
            // report no further downgrade.
            AndroidRenderHealthTier.DEGRADED_L2 -> return null
        }
        tier = next
        return next to true
    }

    private fun stepUp(): Pair<AndroidRenderHealthTier, Boolean>? {
        val next = when (tier) {
            AndroidRenderHealthTier.NORMAL -> return null
            AndroidRenderHealthTier.DEGRADED_L1 -> AndroidRenderHealthTier.NORMAL
            AndroidRenderHealthTier.DEGRADED_L2 -> AndroidRenderHealthTier.DEGRADED_L1
        }
        tier = next
        return next to false
    }

    companion object {
        const val SLOW_FRAME_THRESHOLD_MS = 120.0
        const val SINGLE_HITCH_THRESHOLD_MS = 350.0
        const val CONSECUTIVE_SLOW_FRAMES_TRIGGER = 3
        const val SMOOTH_RECOVERY_FRAMES = 120
    }
}
