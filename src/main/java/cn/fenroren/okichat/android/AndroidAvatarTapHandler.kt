/*
 * Turns tap and long-press gestures on the avatar into renderer commands. Each gesture asks the
 * interaction controller for an outcome stamped with elapsed real time. Taps that must wait out a
 * debounce are resolved later in a coroutine, and every Render outcome goes through publish.
 * publish writes a new sequenced RendererCommand, plays haptic feedback and schedules a return to
 * the resting pose or face. The job handles and command state are shared MutableState values, so
 * later gestures can cancel earlier timers.
 */
package cn.fenroren.okichat.android

import android.os.SystemClock
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.launch

/**
 * Takes the shared state holders by reference so gestures and delayed coroutines all read and
 * replace the same values.
 */
internal class AndroidAvatarTapHandler(
  val interaction: AndroidAvatarInteractionController,
  val debounceJob: MutableState<kotlinx.coroutines.Job?>,
  val haptics: HapticFeedback,
  val scope: kotlinx.coroutines.CoroutineScope,
  val shakeReturnJob: MutableState<kotlinx.coroutines.Job?>,
  val commandSequence: MutableState<Long>,
  val rendererCommand: MutableState<RendererCommand?>,
  val actionReturnJob: MutableState<kotlinx.coroutines.Job?>,
  val mood: AndroidOkiMoodState,
  val faceReturnJob: MutableState<kotlinx.coroutines.Job?>,
  val avatarMood: AndroidAvatarMood,
) : PointerInputEventHandler {
  /**
   * A long press cancels any pending single-tap timer so the delayed reaction cannot play after
   * it.
   */
  override suspend fun PointerInputScope.invoke() = detectTapGestures(
    onLongPress = {
      debounceJob.value?.cancel()
      publish(interaction.onLongPress(SystemClock.elapsedRealtime()), haptics, scope, shakeReturnJob, commandSequence, rendererCommand, actionReturnJob, mood, faceReturnJob)
    },
    onTap = {
      when (val outcome = interaction.onTap(SystemClock.elapsedRealtime(), avatarMood)) {
        is AndroidAvatarTapOutcome.AwaitDebounce -> {
          // Cancelling the earlier timer restarts the window, so a quick run of taps resolves
          // once, after the last tap's delay.
          debounceJob.value?.cancel()
          // The handle is kept so a following tap or long press can cancel this pending
          // resolution.
          debounceJob.value = scope.launch {
            kotlinx.coroutines.delay(outcome.delayMillis)
            // Runs only after the full debounce window; what the gathered taps become is left to
            // the controller.
            val resolved = interaction.resolvePending(SystemClock.elapsedRealtime(), avatarMood, kotlin.random.Random.nextDouble())
            // Any other resolved outcome is dropped without a command or haptic.
            if (resolved is AndroidAvatarTapOutcome.Render) {
              publish(resolved, haptics, scope, shakeReturnJob, commandSequence, rendererCommand, actionReturnJob, mood, faceReturnJob)
            }
          }
        }
        is AndroidAvatarTapOutcome.Render -> publish(outcome, haptics, scope, shakeReturnJob, commandSequence, rendererCommand, actionReturnJob, mood, faceReturnJob)
        AndroidAvatarTapOutcome.Ignored -> Unit
      }
    },
  )

  companion object {
    private fun publish(
      render: AndroidAvatarTapOutcome.Render,
      haptics: HapticFeedback,
      scope: kotlinx.coroutines.CoroutineScope,
      shakeReturnJob: MutableState<kotlinx.coroutines.Job?>,
      commandSequence: MutableState<Long>,
      rendererCommand: MutableState<RendererCommand?>,
      actionReturnJob: MutableState<kotlinx.coroutines.Job?>,
      mood: AndroidOkiMoodState,
      faceReturnJob: MutableState<kotlinx.coroutines.Job?>,
    ) {
      // Stops a pending shake return from overwriting the command written below.
      shakeReturnJob.value?.cancel()
      // The sequence is raised before each write, so every command, returns included, carries a
      // higher number than the last. For example, from 4 the reaction is written as 5 and its
      // return as 6, unless another command takes 6 first.
      commandSequence.value += 1L
      val sequence = commandSequence.value
      rendererCommand.value = RendererCommand(sequence, render.bodyIntent, render.faceMode, render.faceClip)
      // mediumHaptic selects the stronger LongPress feedback; otherwise the lighter TextHandleMove
      // is used.
      haptics.performHapticFeedback(if (render.mediumHaptic) HapticFeedbackType.LongPress else HapticFeedbackType.TextHandleMove)
      // Return to the resting pose or face once the feedback has played.
      if (render.bodyIntent != null) {
        // Only the newest body return timer survives, so an older one cannot reset the pose early.
        actionReturnJob.value?.cancel()
        actionReturnJob.value = scope.launch {
          kotlinx.coroutines.delay(render.returnAfterMillis)
          commandSequence.value += 1L
          val returnSequence = commandSequence.value
          // The resting clip is read when the delay ends, not at publish time. EXPLICIT is used
          // only when a clip exists; otherwise DEFAULT.
          rendererCommand.value = RendererCommand(returnSequence, "idle", if (mood.restingFaceClip == null) RendererFaceMode.DEFAULT else RendererFaceMode.EXPLICIT, mood.restingFaceClip)
        }
      } else {
        // Face-only reactions keep their own timer, so they do not cancel a pending body return.
        faceReturnJob.value?.cancel()
        faceReturnJob.value = scope.launch {
          kotlinx.coroutines.delay(render.returnAfterMillis)
          commandSequence.value += 1L
          val returnSequence = commandSequence.value
          // No body intent is passed, so this return names only the face mode and clip.
          rendererCommand.value = RendererCommand(returnSequence, faceMode = if (mood.restingFaceClip == null) RendererFaceMode.DEFAULT else RendererFaceMode.EXPLICIT, faceClip = mood.restingFaceClip)
        }
      }
    }
  }
}
