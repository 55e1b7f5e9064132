/*
 * Drives a revoke from the UI by running performRevoke on the IO dispatcher. It then updates the
 * screen's MutableState fields back on the caller's context. Success clears all pending revoke
 * state and reloads records. If a non-forced revoke is refused because the device is offline, it
 * switches to a pending forced state. Any other failure shows an error message.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun revokeAccountBinding(
    context: Context,
    clearWifiFlag: Boolean,
    isRevoking: MutableState<Boolean>,
    revokeError: MutableState<String?>,
    pendingRevoke: MutableState<AndroidPhysicalBoundRecord?>,
    pendingOfflineForce: MutableState<Boolean>,
    clearWifiOnRevoke: MutableState<Boolean>,
    target: AndroidPhysicalBoundRecord,
    forceFlag: Boolean,
    records: MutableState<List<AndroidPhysicalBoundRecord>>,
    onBindingsChanged: () -> Unit,
    onDismiss: () -> Unit
) {
    val success = withContext(Dispatchers.IO) {
        performRevoke(context, target, forceFlag, clearWifiFlag)
    }
    // Cleared on every outcome, success or failure.
    isRevoking.value = false
    if (success) {
        pendingRevoke.value = null
        pendingOfflineForce.value = false
        clearWifiOnRevoke.value = false
        // Records come from boundRecords, not from the list fetched inside performRevoke. An empty
        // list also calls onDismiss after onBindingsChanged.
        val updated = AndroidPhysicalDataStore.boundRecords(context)
        records.value = updated
        onBindingsChanged()
        if (updated.isEmpty()) {
            onDismiss()
        }
    } else if (!forceFlag && AndroidPhysicalDataStore.lastRevokeErrorReason == "device_offline_unbind_forbidden") {
        pendingOfflineForce.value = true
        revokeError.value = null
    } else {
        // Uses the store's message, or this fixed network-retry text when that is null.
        revokeError.value = AndroidPhysicalDataStore.lastRevokeErrorMessage ?: "云端解绑未确认，请检查网络后重试。"
    }
}
