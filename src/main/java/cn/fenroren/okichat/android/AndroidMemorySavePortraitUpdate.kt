/*
 * Applies the outcome of a portrait memory save to the editor and status state. A Changed outcome
 * marks the submitted text as saved, then reloads the portrait. A Failure records its own code.
 * Any other outcome is handled as a failure with code MEMORY_SAVE_INVALID.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun savePortraitUpdate(
  outcome: AndroidMemoryOutcome,
  submitted: String,
  editorState: MutableState<AndroidPortraitEditorState>,
  memoryService: AndroidMemoryServing,
  profileId: String,
  deviceName: String,
  requestGeneration: MutableIntState,
  portraitStatus: MutableState<Pair<String, Boolean>?>,
  scope: CoroutineScope,
) {
  when (outcome) {
    AndroidMemoryOutcome.Changed -> {
      // The editor is marked saved before reloadPortrait runs, and reloadPortrait receives the
      // same editorState holder.
      editorState.value = AndroidPortraitEditorContract.saved(editorState.value, submitted)
      // This passes a success message and a message for when the save worked but the reload
      // failed.
      reloadPortrait(
        memoryService,
        profileId,
        deviceName,
        requestGeneration,
        editorState,
        portraitStatus,
        scope,
        "已保存修改。",
        "修改已提交，但最新画像加载失败，请重新加载。",
      )
    }
    is AndroidMemoryOutcome.Failure -> {
      editorState.value = AndroidPortraitEditorContract.failed(editorState.value, outcome.code)
      portraitStatus.value = memoryFailureMessage(outcome.code) to true
    }
    else -> {
      // The fallback reuses the Failure path with a fixed code for both the editor and the status,
      // flagged true.
      editorState.value = AndroidPortraitEditorContract.failed(editorState.value, "MEMORY_SAVE_INVALID")
      portraitStatus.value = memoryFailureMessage("MEMORY_SAVE_INVALID") to true
    }
  }
}
