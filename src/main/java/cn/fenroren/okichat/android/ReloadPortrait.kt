/*
 * Applies a portrait load result to the editor and status line, but only while the request's
 * generation still matches the shared counter. A Portrait outcome replaces the editor state and
 * shows the optional success message; a Failure prefers the caller's refresh message over the
 * code's own message; anything else is recorded as an invalid portrait.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun reloadPortraitOutcome(
    requestGeneration: Int,
    outcome: AndroidMemoryOutcome,
    generation: MutableIntState,
    editorState: MutableState<AndroidPortraitEditorState>,
    portraitStatus: MutableState<Pair<String, Boolean>?>,
    successMessage: String?,
    refreshFailureMessage: String?
) {
    // Results of a superseded request are dropped.
    if (requestGeneration != generation.intValue) return
    if (outcome is AndroidMemoryOutcome.Portrait) {
        editorState.value = AndroidPortraitEditorContract.loaded(outcome.value)
        // A null success message clears the status line.
        portraitStatus.value = successMessage?.let { it to false }
    } else if (outcome is AndroidMemoryOutcome.Failure) {
        editorState.value = AndroidPortraitEditorContract.failed(editorState.value, outcome.code)
        portraitStatus.value =
            (refreshFailureMessage ?: memoryFailureMessage(outcome.code)) to true
    } else {
        editorState.value = AndroidPortraitEditorContract.failed(
            editorState.value,
            "MEMORY_PORTRAIT_INVALID"
        )
        portraitStatus.value = memoryFailureMessage("MEMORY_PORTRAIT_INVALID") to true
    }
}
