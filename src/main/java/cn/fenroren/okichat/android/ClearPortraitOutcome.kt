/*
 * Applies the result of a clear request to the portrait editor: Changed marks the editor cleared
 * and starts a reload whose two messages report success or a failed refresh, while a Failure or
 * any other outcome marks the editor failed and shows an error flagged true.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun handleClearPortraitOutcome(
    outcome: AndroidMemoryOutcome,
    editorState: MutableState<AndroidPortraitEditorState>,
    memoryService: AndroidMemoryServing,
    profileId: String,
    deviceName: String,
    requestGeneration: MutableIntState,
    portraitStatus: MutableState<Pair<String, Boolean>?>,
    scope: CoroutineScope
) {
    if (outcome == AndroidMemoryOutcome.Changed) {
        editorState.value = AndroidPortraitEditorContract.cleared(editorState.value)
        reloadPortrait(
            memoryService, profileId, deviceName, requestGeneration,
            editorState, portraitStatus, scope,
            "长期记忆画像已清空。",
            "清空已提交，但最新状态加载失败，请重新加载。"
        )
    } else if (outcome is AndroidMemoryOutcome.Failure) {
        editorState.value = AndroidPortraitEditorContract.failed(editorState.value, outcome.code)
        portraitStatus.value = memoryFailureMessage(outcome.code) to true
    } else {
        // Outcomes other than Changed or Failure are treated as an invalid response with a fixed
        // code.
        editorState.value = AndroidPortraitEditorContract.failed(editorState.value, "MEMORY_CLEAR_INVALID")
        portraitStatus.value = memoryFailureMessage("MEMORY_CLEAR_INVALID") to true
    }
}
