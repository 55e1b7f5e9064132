/*
 * Resolves the current QR payload to a physical device and reports whether that device can be used
 * now.
 */
package cn.fenroren.okichat.android

import android.content.Context

import androidx.compose.runtime.MutableState

internal fun probeOnline(
    context: Context,
    resolvedQrPayload: MutableState<String>,
    resolvedDevice: MutableState<AndroidPhysicalDevice?>
): Boolean {
    // Remote changes are allowed during resolution, and a failed result becomes null.
    val device = AndroidPhysicalDataStore.resolveQrDeviceSync(
        context = context,
        payload = resolvedQrPayload.value,
        allowRemoteMutation = true
    ).getOrNull()
    // On failure the previously resolved device stays in place.
    if (device != null) resolvedDevice.value = device
    // A null device gives false, and so does a pendingClearWifi value of true; a null
    // pendingClearWifi counts as not pending.
    return device?.online == true && device.pendingClearWifi != true
}
