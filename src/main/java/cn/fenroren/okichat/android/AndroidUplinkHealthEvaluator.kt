/*
 * Classifies uplink health from recent send durations and a streak of missed pongs. It returns the
 * first rule that matches, in a fixed order: any slow frame, then a slow recent run, then a slow
 * window average, then pong loss. Default Params are used unless the caller passes some.
 */
package cn.fenroren.okichat.android

object AndroidUplinkHealthEvaluator {

    /**
     * The code is the string form of each reason.
     */
    enum class Reason(val code: String) {
        NONE("healthy"),
        SINGLE_FRAME_SLOW("uplink_send_single"),
        CONSECUTIVE_SLOW("uplink_send_consecutive"),
        AVERAGE_SLOW("uplink_send_average"),
        PONG_LOSS("pong_loss"),
    }

    data class Params(
        var singleFrameThreshold: Double = 2.0,
        var windowAverageThreshold: Double = 0.6,
        var consecutiveThreshold: Double = 0.8,
        var consecutiveCount: Int = 4,
        var windowSize: Int = 8,
        var pongMissNormalLimit: Int = 3,
        var pongMissWeakLimit: Int = 2,
    )

    fun evaluate(
        sendElapsedWindow: List<Double>,
        pongMissStreak: Int,
        weakNetwork: Boolean,
        params: Params = Params(),
    ): Reason {
        /**
         * This rule scans the whole list, not only the last windowSize entries.
         */
        if (sendElapsedWindow.any { it > params.singleFrameThreshold }) {
            return Reason.SINGLE_FRAME_SLOW
        }
        /**
         * With the defaults, [0.9, 0.9] passes the single-frame rule and then yields
         * CONSECUTIVE_SLOW. A single entry never trips this rule because at least two values are
         * needed.
         */
        val lastFour = sendElapsedWindow.takeLast(params.consecutiveCount)
        if (lastFour.size >= 2 && lastFour.all { it > params.consecutiveThreshold }) {
            return Reason.CONSECUTIVE_SLOW
        }
        val window = sendElapsedWindow.takeLast(params.windowSize)
        if (window.isNotEmpty()) {
            // For example, [0.5, 0.7, 0.7] averages about 0.633, which is above 0.6, so the result
            // is AVERAGE_SLOW.
            val avg = window.sum() / window.size.toDouble()
            if (avg > params.windowAverageThreshold) return Reason.AVERAGE_SLOW
        }
        /**
         * On a weak network the limit is lower, 2 misses instead of 3 by default.
         */
        val pongLimit = if (weakNetwork) params.pongMissWeakLimit else params.pongMissNormalLimit
        if (pongMissStreak >= pongLimit) return Reason.PONG_LOSS
        return Reason.NONE
    }
}
