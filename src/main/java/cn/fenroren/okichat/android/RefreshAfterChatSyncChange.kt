/*
 * Turns chat sync off for a binding away from the main thread, then clears the busy marker,
 * reloads the visible bindings and tells the caller.
 */
package cn.fenroren.okichat.android

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun refreshAfterChatSyncChange(
    context: Context,
    rec: AndroidPhysicalBoundRecord,
    visibleBindings: MutableState<List<AndroidPhysicalBoundRecord>>,
    busyBindingId: MutableState<String?>,
    filterProfileId: String,
    currentRoleId: String,
    currentDisplayName: String,
    currentPersonaContext: JSONObject,
    onBindingsChanged: () -> Unit,
) {
    // The store call blocks, so it runs on Dispatchers.IO, and its returned record is ignored.
    withContext(Dispatchers.IO) { disableChatSync(context, rec) }
    // The busy marker is cleared only after the disable call has finished.
    busyBindingId.value = null
    visibleBindings.value = loadVisible(
        filterProfileId,
        context,
        currentRoleId,
        currentDisplayName,
        currentPersonaContext
    )
    onBindingsChanged()
}
