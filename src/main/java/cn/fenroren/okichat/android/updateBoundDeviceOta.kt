/*
 * Starts a firmware OTA for a bound device on the IO dispatcher. Back on the caller's context, it
 * clears isBusy and passes any non-null returned record to onDeviceUpdated.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateBoundDeviceOta(
    context: Context,
    device: AndroidPhysicalBoundRecord,
    isBusy: MutableState<Boolean>,
    onDeviceUpdated: (AndroidPhysicalBoundRecord) -> Unit
) {
    val record = withContext(Dispatchers.IO) {
        triggerBoundDeviceOta(context, device)
    }
    // Cleared even when no record comes back, so a null result leaves the device unchanged but no
    // longer busy.
    isBusy.value = false
    if (record != null) {
        onDeviceUpdated(record)
    }
}
