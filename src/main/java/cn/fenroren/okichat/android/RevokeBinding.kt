/*
 * Asks the data store to revoke a binding remotely. Only when that call succeeds does it mark the
 * binding revoked locally and fetch the bindings again.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal fun revokeBinding(
    context: Context,
    target: AndroidPhysicalBoundRecord,
    force: Boolean,
    clearWifi: Boolean,
): Boolean {
    val ok = AndroidPhysicalDataStore.syncRevokeSync(
        context = context,
        bindingId = target.bindingId,
        force = force,
        clearWifi = clearWifi
    )
    // lastRevokeCleanupStatus is read right after syncRevokeSync, so the two calls must keep this
    // order.
    if (ok) {
        // 撤销成功后在本地标记为已撤销，并重新拉取绑定列表
        AndroidPhysicalDataStore.markBindingRevoked(
            context = context,
            bindingId = target.bindingId,
            physicalDeviceId = target.physicalDeviceId,
            clearWifi = clearWifi,
            cleanupStatus = AndroidPhysicalDataStore.lastRevokeCleanupStatus
        )
        // The refetched list is not used here.
        AndroidPhysicalDataStore.fetchBindingsSync(context)
    }
    return ok
}
