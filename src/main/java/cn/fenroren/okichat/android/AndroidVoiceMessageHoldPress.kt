/*
 * Runs one hold gesture: it waits for a first down, even an already consumed one, and calls start.
 * It then follows only that pointer and reports the cancel zone on each move, calling end in every
 * exit path.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * 按住说话的单次按压：按下后通知开始，按住期间按纵向位移与阈值比较上报是否处于取消区，
 * 抬起、指针丢失或协程取消时都会通知结束。
 */
internal suspend fun AwaitPointerEventScope.androidVoiceMessageHoldPress(
    cancelThresholdPx: Float,
    latestOnPressStart: State<() -> Unit>,
    latestOnCancelChanged: State<(Boolean) -> Unit>,
    latestOnPressEnd: State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    latestOnPressStart.value()
    try {
        while (true) {
            val event = awaitPointerEvent()
            // If the original pointer no longer appears in the event, it is treated as lost and
            // the loop ends.
            val pointer = event.changes.firstOrNull { change -> change.id == down.id } ?: break
            if (pointer.pressed) {
                // For example, down at y=500, now at y=380 and threshold -100: 380-500 = -120 <
                // -100, so it reports true.
                latestOnCancelChanged.value(pointer.position.y - down.position.y < cancelThresholdPx)
                pointer.consume()
            } else {
                pointer.consume()
                break
            }
        }
    } finally {
        // In finally, this also runs when the coroutine is cancelled.
        latestOnPressEnd.value()
    }
}
