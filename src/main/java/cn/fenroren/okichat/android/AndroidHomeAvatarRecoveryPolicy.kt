/*
 * Decides whether and when to retry recovering the home avatar.
 */
package cn.fenroren.okichat.android

object AndroidHomeAvatarRecoveryPolicy {
    const val MAX_AUTO_RETRY_ATTEMPTS = 5
    val BACKOFF_DELAYS_MS: List<Long> = listOf(2000L, 5000L, 10000L, 20000L, 30000L)

    /**
     * Attempts 0 to 4 map to 2 s through 30 s; attempt 5 or a negative attempt returns null.
     */
    fun nextBackoffDelayMs(attempt: Int): Long? =
        if (attempt !in 0 until MAX_AUTO_RETRY_ATTEMPTS) null else BACKOFF_DELAYS_MS[attempt]

    fun isFailureStatus(rendererStatus: String): Boolean =
        rendererStatus.startsWith("角色资源未就绪") || rendererStatus.startsWith("角色画面未就绪")

    fun shouldTriggerRecovery(
        isActive: Boolean,
        hasComponents: Boolean,
        isAvatarFailure: Boolean,
        hasFirstFrame: Boolean,
        hasLiveSession: Boolean = true
    ): Boolean =
        when {
            !isActive -> false
            // After the first frame, recovery is needed only when components exist but there is no
            // live session.
            hasFirstFrame -> hasComponents && !hasLiveSession
            else -> !hasComponents || isAvatarFailure
        }
}
