/*
 * Waits 260 milliseconds, then calls onBack on the caller's coroutine.
 */
package cn.fenroren.okichat.android

import kotlinx.coroutines.delay

internal suspend fun invokeBackAfterDelay(onBack: () -> Unit) {
    delay(260L)
    onBack()
}
