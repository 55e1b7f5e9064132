/*
 * Cancels a pending voice timeout returned by the scheduler's `schedule` method.
 */
package cn.fenroren.okichat.android

internal fun interface AndroidVoiceTimeoutHandle {
    fun cancel()
}
