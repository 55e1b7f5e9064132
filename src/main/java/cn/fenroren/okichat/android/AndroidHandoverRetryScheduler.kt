/*
 * Runs a callback after a delay given in milliseconds.
 */
package cn.fenroren.okichat.android

interface AndroidHandoverRetryScheduler {
    fun schedule(delayMillis: Long, block: () -> Unit)
}
