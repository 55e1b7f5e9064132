/*
 * Runs the same revoke sequence as performDeviceRevoke, but for a plain record passed by value.
 * The store revokes the binding; on success, the binding is marked revoked and the bindings are
 * refetched, with that result ignored.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal suspend fun performRevoke(
    context: Context,
    target: AndroidPhysicalBoundRecord,
    forceFlag: Boolean,
    clearWifiFlag: Boolean
): Boolean {
    val success = AndroidPhysicalDataStore.syncRevokeSync(context, target.bindingId, forceFlag, clearWifiFlag)
    // 解绑成功后在本地标记为已解绑，并重新拉取绑定列表
    if (success) {
        // Reading lastRevokeCleanupStatus only after syncRevokeSync makes the order of these two
        // calls matter.
        AndroidPhysicalDataStore.markBindingRevoked(context, target.bindingId, target.physicalDeviceId, clearWifiFlag, AndroidPhysicalDataStore.lastRevokeCleanupStatus)
        AndroidPhysicalDataStore.fetchBindingsSync(context)
    }
    return success
}
