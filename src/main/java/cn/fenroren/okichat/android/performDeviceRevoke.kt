/*
 * Revokes the binding currently held in a Compose MutableState. It asks the store to revoke that
 * binding, and only on success marks it revoked locally and refetches the bindings. It returns the
 * store's success flag.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun performDeviceRevoke(
    context: Context,
    currentRecord: MutableState<AndroidPhysicalBoundRecord>,
    forceFlag: Boolean,
    clearWifiFlag: Boolean
): Boolean {
    val success = AndroidPhysicalDataStore.syncRevokeSync(context, currentRecord.value.bindingId, forceFlag, clearWifiFlag)
    if (success) {
        // This runs after syncRevokeSync, so lastRevokeCleanupStatus reflects whatever that call
        // left in the store.
        AndroidPhysicalDataStore.markBindingRevoked(context, currentRecord.value.bindingId, currentRecord.value.physicalDeviceId, clearWifiFlag, AndroidPhysicalDataStore.lastRevokeCleanupStatus)
        // The refetched list is discarded here.
        AndroidPhysicalDataStore.fetchBindingsSync(context)
    }
    return success
}
