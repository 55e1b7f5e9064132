/*
 * Single-method hook that runs an action after a delay in milliseconds.
 */
package cn.fenroren.okichat.android

fun interface AndroidImageWorkerPollScheduler {
    fun schedule(delayMillis: Long, action: () -> Unit)
}
