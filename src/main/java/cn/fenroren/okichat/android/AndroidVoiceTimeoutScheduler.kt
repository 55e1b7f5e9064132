/*
 * Schedules an action after a delay in milliseconds and returns a handle for cancelling it.
 */
package cn.fenroren.okichat.android

internal fun interface AndroidVoiceTimeoutScheduler {
    fun schedule(delayMillis: Long, action: () -> Unit): AndroidVoiceTimeoutHandle
}
