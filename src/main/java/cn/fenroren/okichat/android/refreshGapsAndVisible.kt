/*
 * Runs a chat sync change for one binding, then refreshes the screen state. The change and the gap
 * fetch run one after the other on the IO dispatcher. After that, the binding's gaps are stored,
 * the busy marker is cleared, the visible list is reloaded and the callback is notified.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun refreshGapsAndVisible(
    item: AndroidPhysicalBoundRecord,
    context: Context,
    currentRoleId: String,
    currentDisplayName: String,
    currentPersonaContext: JSONObject,
    filterProfileId: String,
    busyBindingId: MutableState<String?>,
    visibleBindings: MutableState<List<AndroidPhysicalBoundRecord>>,
    gapsByBindingId: MutableState<Map<String, List<AndroidPhysicalChatSyncGap>>>,
    onBindingsChanged: () -> Unit,
) {
    val updated = withContext(Dispatchers.IO) {
        changeChatSyncRecord(context = context, item = item)
    }
    // No gaps are known when the chat sync change did not return an updated record.
    val gaps = if (updated == null) {
        emptyList()
    } else {
        withContext(Dispatchers.IO) {
            fetchChatSyncGaps(context = context, updated = updated)
        }
    }
    // Builds a new map that adds or replaces only this binding's entry, so other bindings' gaps
    // remain and the state receives a new value.
    gapsByBindingId.value = gapsByBindingId.value + (item.bindingId to gaps)
    // Cleared only after both IO calls have returned.
    busyBindingId.value = null
    visibleBindings.value = loadVisible(
        context = context,
        currentRoleId = currentRoleId,
        currentDisplayName = currentDisplayName,
        currentPersonaContext = currentPersonaContext,
        selectedProfileId = filterProfileId,
    )
    onBindingsChanged()
}
