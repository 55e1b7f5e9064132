/*
 * Decides whether an app activation should trigger a check. The first activation always does.
 * Later ones do only after a background period of at least the minimum, which defaults to thirty
 * minutes.
 */
package cn.fenroren.okichat.android

class OkiAppOpenSessionGate(
    val minimumBackgroundIntervalMillis: Long = 1_800_000L,
) {
    var hasActivated: Boolean = false
        private set
    var backgroundedAtMillis: Long? = null
        private set

    fun didEnterBackground(atMillis: Long) {
        backgroundedAtMillis = atMillis
    }

    fun shouldCheckOnActivation(atMillis: Long): Boolean {
        if (!hasActivated) {
            hasActivated = true
            backgroundedAtMillis = null
            return true
        }

        // An activation with no recorded background time returns false. Clearing the time means
        // one background period can trigger at most one check.
        val backgroundedAt = backgroundedAtMillis ?: return false
        backgroundedAtMillis = null
        // Example: backgrounded at 0 and activated at 1_800_000 gives true. A negative minimum
        // counts as zero.
        return atMillis - backgroundedAt >= minimumBackgroundIntervalMillis.coerceAtLeast(0L)
    }
}
