/*
 * Resolves the held QR payload, possibly null, into a device via the data store; a failed result
 * yields null.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun probeDevice(
    context: Context,
    resolvedQrPayload: MutableState<String?>,
): AndroidPhysicalDevice? =
    AndroidPhysicalDataStore.resolveQrDeviceSync(
        context = context,
        payload = resolvedQrPayload.value,
        allowRemoteMutation = true,
    ).getOrNull()
