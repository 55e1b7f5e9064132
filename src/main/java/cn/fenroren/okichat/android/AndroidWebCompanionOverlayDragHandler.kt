/*
 * Turns drag gestures into overlay moves: each delta adds to the shared drag coordinates and
 * previews the move, a finished drag commits it and a cancelled one only hides the handle.
 */
package cn.fenroren.okichat.android

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AndroidWebCompanionOverlayDragHandler(
  private val resolvedCenter: Pair<Float, Float>,
  private val view: View,
  private val dragX: MutableFloatState,
  private val dragY: MutableFloatState,
  private val state: AndroidWebCompanionOverlayState,
  private val metrics: AndroidGameCompanionLayoutMetrics,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectDragGestures(
      onDragStart = {
        dragX.floatValue = resolvedCenter.first
        dragY.floatValue = resolvedCenter.second
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
      },
      onDragEnd = {
        state.commitMove(metrics)
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
      },
      onDragCancel = {
        state.hideMoveHandle()
      },
      onDrag = { change, dragAmount ->
        change.consume()
        val nextX = dragX.floatValue + dragAmount.x
        val nextY = dragY.floatValue + dragAmount.y
        dragX.floatValue = nextX
        dragY.floatValue = nextY
        state.previewMove(nextX, nextY, metrics)
      },
    )
  }
}
