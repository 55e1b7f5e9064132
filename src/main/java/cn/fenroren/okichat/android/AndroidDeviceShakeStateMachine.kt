/*
 * Turns a stream of acceleration samples into discrete shake events. A shake starts at the first
 * sample whose magnitude reaches the threshold, stays open while strong samples keep arriving, and
 * ends at the first weak sample taken at least the grace period after the last strong one. Emitted
 * events are rate-limited by a cooldown. reset drops an open shake but keeps the cooldown
 * timestamp.
 */
package cn.fenroren.okichat.android

import kotlin.math.sqrt

internal class AndroidDeviceShakeStateMachine {
    private var shakeStartedAtSeconds: Double? = null
    private var lastShakeEnergyAtSeconds: Double? = null
    /**
     * Starts at 0.0, so events before five seconds of uptime are also suppressed.
     */
    private var lastEventAtSeconds: Double = 0.0

    fun observe(
        x: Double,
        y: Double,
        z: Double,
        nowUptimeSeconds: Double,
    ): AndroidDeviceShakeEvent? {
        val gForce = sqrt(x * x + y * y + z * z)
        val startedAt = shakeStartedAtSeconds
        if (gForce >= ACCELERATION_THRESHOLD_G) {
            if (startedAt == null) {
                shakeStartedAtSeconds = nowUptimeSeconds
            }
            lastShakeEnergyAtSeconds = nowUptimeSeconds
            return null
        }

        if (startedAt == null) {
            return null
        }
        val lastShakeAt = lastShakeEnergyAtSeconds ?: return null
        // The shake only ends once no strong acceleration was seen for the grace period.
        if (nowUptimeSeconds - lastShakeAt < END_GRACE_SECONDS) {
            return null
        }

        // State is cleared before the cooldown check, so a suppressed shake is discarded. Example:
        // strong samples from 10.0 to 11.2 s and a calm one at 11.7 s give a duration of 1.2 s.
        shakeStartedAtSeconds = null
        lastShakeEnergyAtSeconds = null
        val intensitySeconds = (lastShakeAt - startedAt).coerceAtLeast(0.0)
        if (nowUptimeSeconds - lastEventAtSeconds < COOLDOWN_SECONDS) {
            return null
        }
        lastEventAtSeconds = nowUptimeSeconds
        return AndroidDeviceShakeEvent(
            shakeDurationSeconds = intensitySeconds,
            vertigoSeconds = vertigoSeconds(intensitySeconds),
        )
    }

    fun reset() {
        shakeStartedAtSeconds = null
        lastShakeEnergyAtSeconds = null
    }

    companion object {
        const val ACCELERATION_THRESHOLD_G: Double = 2.6
        const val END_GRACE_SECONDS: Double = 0.5
        const val COOLDOWN_SECONDS: Double = 5.0
        const val SAMPLING_PERIOD_MICROS: Int = 50_000

        /**
         * Maps shake duration to a step value: below 1 s gives 3.0, below 3 s gives 5.0, otherwise
         * 7.5. For example, 1.2 gives 5.0.
         */
        fun vertigoSeconds(shakeDurationSeconds: Double): Double =
            when {
                shakeDurationSeconds < 1.0 -> 3.0
                shakeDurationSeconds < 3.0 -> 5.0
                else -> 7.5
            }
    }
}
