/*
 * Revokes one binding through the data store on the IO dispatcher and updates dialog state from
 * the result. On success it clears the pending revocation, offline-force and Wi-Fi flags, reloads
 * the visible bindings, and dismisses when none remain. On failure it either asks for a forced
 * unbind or shows the store's error message.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun revokeBindingAndRefresh(
    item: AndroidPhysicalBoundRecord,
    force: Boolean,
    context: Context,
    currentRoleId: String,
    currentDisplayName: String,
    currentPersonaContext: JSONObject,
    filterProfileId: String,
    busyBindingId: MutableState<String?>,
    visibleBindings: MutableState<List<AndroidPhysicalBoundRecord>>,
    actionError: MutableState<String?>,
    pendingRevocation: MutableState<AndroidPhysicalBoundRecord?>,
    pendingOfflineForce: MutableState<Boolean>,
    clearWifiOnRevoke: MutableState<Boolean>,
    onBindingsChanged: () -> Unit,
    clearWifi: Boolean,
    onDismiss: () -> Unit,
) {
    val success = withContext(Dispatchers.IO) {
        // The clearWifi argument is passed here, not the clearWifiOnRevoke state.
        AndroidPhysicalDataStore.revokeBindingSync(
            context = context,
            bindingId = item.bindingId,
            bridgeBindingId = item.backendBridgeBindingId,
            forceUnbind = force,
            clearWifiOnRevoke = clearWifi,
            fallbackLocalKey = item.localBindingRevocationKey,
        )
    }
    // Cleared before branching, so the busy marker resets on success and on both failure paths.
    busyBindingId.value = null
    if (success) {
        pendingRevocation.value = null
        pendingOfflineForce.value = false
        clearWifiOnRevoke.value = false
        val list = loadVisible(
            context = context,
            currentRoleId = currentRoleId,
            currentDisplayName = currentDisplayName,
            currentPersonaContext = currentPersonaContext,
            selectedProfileId = filterProfileId,
        )
        visibleBindings.value = list
        onBindingsChanged()
        // An empty list after revoking ends the flow through onDismiss, after onBindingsChanged
        // has already run.
        if (list.isEmpty()) {
            onDismiss()
        }
        return
    }

    // The device is offline: ask the user to confirm a forced unbind instead of showing an error.
    if (!force && AndroidPhysicalDataStore.lastRevokeErrorReason == "device_offline_unbind_forbidden") {
        pendingOfflineForce.value = true
        actionError.value = null
        return
    }

    // Falls back to a fixed message when the store reports none.
    actionError.value = AndroidPhysicalDataStore.lastRevokeErrorMessage
        ?: "云端解绑未确认，请检查网络后重试。"
}
