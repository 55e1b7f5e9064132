/*
 * Turns a horizontal swipe into a step through the recommendations. The drag distance is summed in
 * shared state. On release, a long enough swipe picks the next or previous index, wrapping around
 * at the ends.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal class AndroidCreationRecommendationDragHandler(
    private val dragAccumulatedX: MutableState<Float>,
    private val recommendations: List<AndroidCreationRecommendation>,
    private val index: Int,
    private val onSelectIndex: (Int) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { dragAccumulatedX.value = 0f },
            onDragEnd = {
                if (recommendations.size > 1 && abs(dragAccumulatedX.value) > 48f) {
                    // A negative (leftward) drag moves forward. With 3 items, index 2 goes to 0,
                    // and a rightward drag from 0 goes to 2.
                    onSelectIndex(
                        if (dragAccumulatedX.value < 0f) {
                            (index + 1) % recommendations.size
                        } else {
                            (index - 1 + recommendations.size) % recommendations.size
                        },
                    )
                }
                dragAccumulatedX.value = 0f
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                dragAccumulatedX.value += dragAmount
            },
        )
    }
}
