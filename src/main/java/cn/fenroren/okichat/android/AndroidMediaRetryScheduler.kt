/*
 * Abstraction for running a retry action after a delay given in milliseconds.
 */
package cn.fenroren.okichat.android

internal interface AndroidMediaRetryScheduler {
    fun schedule(delayMillis: Long, action: () -> Unit)
}
