/*
 * Runs an action after a delay; used to space out memory retries.
 */
package cn.fenroren.okichat.android

internal fun interface AndroidMemoryRetryScheduler {
    fun schedule(delayMillis: Long, action: () -> Unit)
}
