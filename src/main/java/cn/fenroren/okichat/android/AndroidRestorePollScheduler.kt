/*
 * Runs an action after a delay in milliseconds; as a fun interface, a lambda can implement it.
 */
package cn.fenroren.okichat.android

fun interface AndroidRestorePollScheduler {
    fun schedule(delayMillis: Long, action: () -> Unit)
}
