/*
 * Marks the little world as warm-mounted based on the current home destination. It is marked at
 * once when the little world is already the destination, after a 150 ms delay when the destination
 * is home, and not at all for any other destination.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class LittleWorldWarmMountTask(
    private val destinationDelegate: MutableState<AndroidHomeDestination>,
    private val littleWorldWarmMountedDelegate: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        if (destinationDelegate.value == AndroidHomeDestination.LITTLE_WORLD) {
            littleWorldWarmMountedDelegate.value = true
            return
        }
        // From home, the little world is mounted after a short delay.
        if (destinationDelegate.value == AndroidHomeDestination.HOME) {
            // If the calling coroutine is cancelled during this delay, the flag is never set.
            delay(150)
            littleWorldWarmMountedDelegate.value = true
        }
    }
}
