/*
 * Single-method hook that runs an action after a delay in milliseconds; it can be given as a
 * lambda.
 */
package cn.fenroren.okichat.android

fun interface AndroidMusicJobPollScheduler {
    fun schedule(delayMillis: Long, action: () -> Unit)
}
