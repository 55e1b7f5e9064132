/*
 * Maps a reconnect attempt to a fixed delay; negatives get 1 s, attempt 4 onward 30 s.
 */
package cn.fenroren.okichat.android

object AndroidPhysicalSseBackoff {
    private val SCHEDULE_MS = longArrayOf(1_000L, 2_000L, 5_000L, 10_000L, 30_000L)

    fun delayMillis(attempt: Int): Long {
        val index = attempt.coerceIn(0, SCHEDULE_MS.lastIndex)
        return SCHEDULE_MS[index]
    }
}
