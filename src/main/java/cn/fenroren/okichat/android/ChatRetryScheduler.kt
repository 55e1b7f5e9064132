/*
 * Defers an action by a given number of milliseconds behind a replaceable interface.
 */
package cn.fenroren.okichat.android

internal interface ChatRetryScheduler {
    fun schedule(delayMillis: Long, action: () -> Unit)
}
