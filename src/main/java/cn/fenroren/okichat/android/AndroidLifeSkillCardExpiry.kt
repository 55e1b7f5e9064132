/*
 * Suspends until the wall clock reaches endAtEpochMs, writing the current time into the shared
 * Compose state about once a second.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun awaitCardExpiry(
    endAtEpochMs: Long,
    nowMs: MutableState<Long>,
) {
    while (true) {
        nowMs.value = System.currentTimeMillis()
        // If the end time has already passed, the loop writes the time once and returns without
        // waiting.
        if (nowMs.value >= endAtEpochMs) break
        delay(1_000L)
    }
}
