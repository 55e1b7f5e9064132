/*
 * Waits as long as the shake event's vertigo lasts (1.5 seconds means 1500 ms), then clears the
 * physical expression only if no newer generation has replaced it.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearPhysicalExpressionAfterVertigo(
    event: AndroidDeviceShakeEvent,
    generation: Int,
    physicalExpressionState: MutableState<AndroidVoiceCallPhysicalExpression?>,
) {
    delay((event.vertigoSeconds * 1000.0).toLong())
    if (physicalExpressionState.value?.generation == generation) {
        physicalExpressionState.value = null
    }
}
