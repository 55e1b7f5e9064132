/*
 * Suspending wrapper that returns triggerFirmwareOtaSync's record, which may be null.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal suspend fun triggerBoundDeviceOta(
    context: Context,
    device: AndroidPhysicalBoundRecord
): AndroidPhysicalBoundRecord? {
    return AndroidPhysicalDataStore.triggerFirmwareOtaSync(context, device)
}
