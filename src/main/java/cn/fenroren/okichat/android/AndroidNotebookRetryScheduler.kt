/*
 * Single-method interface for running an action after a millisecond delay.
 */
package cn.fenroren.okichat.android

fun interface AndroidNotebookRetryScheduler {
    fun schedule(delayMillis: Long, action: () -> Unit)
}
