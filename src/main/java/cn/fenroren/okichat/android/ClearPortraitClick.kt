/*
 * Packages a clearPortrait call as a no-argument function object, so a click handler can run it
 * later with the memory service, identifiers, Compose state holders and coroutine scope captured
 * here.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ClearPortraitClick(
    private val memoryService: AndroidMemoryServing,
    private val profileId: String,
    private val deviceName: String,
    private val confirmClear: MutableState<Boolean>,
    private val editorState: MutableState<AndroidPortraitEditorState>,
    private val portraitStatus: MutableState<Pair<String, Boolean>?>,
    private val scope: CoroutineScope,
    private val requestGeneration: MutableIntState
) : () -> Unit {
    /**
     * Each call forwards the same captured holders, so repeated clicks act on shared state.
     */
    override fun invoke() {
        clearPortrait(
            memoryService,
            profileId,
            deviceName,
            confirmClear,
            editorState,
            portraitStatus,
            scope,
            requestGeneration
        )
    }
}
