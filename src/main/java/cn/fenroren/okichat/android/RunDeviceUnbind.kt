/*
 * Asks the data store to revoke the current device binding on the IO dispatcher, then reports the
 * result through the callbacks. On success it resets the dialog, offline and Wi-Fi flags before
 * calling onUnbind. When a non-forced attempt is refused as offline, it arms a forced retry. Any
 * other failure shows the store's message or a fallback.
 */
package cn.fenroren.okichat.android

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runDeviceUnbind(
  context: Context,
  forceFlag: Boolean,
  clearWifiOnUnbind: Boolean,
  currentRecord: AndroidPhysicalBoundRecord?,
  isRevoking: (Boolean) -> Unit,
  pendingOfflineForceUnbind: (Boolean) -> Unit,
  showUnbindConfirmDialog: (Boolean) -> Unit,
  setClearWifiOnUnbind: (Boolean) -> Unit,
  revokeError: (String?) -> Unit,
  onUnbind: () -> Unit,
) {
  val success = withContext(Dispatchers.IO) {
    AndroidPhysicalDataStore.revokeCurrentDeviceBinding(
      context = context,
      force = forceFlag,
      clearOnlyCurrentSoftAp = clearWifiOnUnbind,
      boundAccount = currentRecord,
    )
  }
  // Cleared for every outcome, before any other callback runs.
  isRevoking(false)
  if (success) {
    showUnbindConfirmDialog(false)
    pendingOfflineForceUnbind(false)
    setClearWifiOnUnbind(false)
    onUnbind()
  } else if (!forceFlag && AndroidPhysicalDataStore.lastRevokeErrorReason == "device_offline_unbind_forbidden") {
    // The cloud refused because the device is offline; offer a forced unbind instead of an error.
    pendingOfflineForceUnbind(true)
    revokeError(null)
  } else {
    revokeError(AndroidPhysicalDataStore.lastRevokeErrorMessage ?: "云端解绑未确认，请检查网络后重试。")
  }
}
