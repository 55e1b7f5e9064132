/*
 * Resolves the device for the current QR payload with offline fallback allowed, and returns the
 * lookup's Result unchanged.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun androidPhysicalProbeResult(context: Context, resolvedQrPayload: MutableState<String?>): Result<AndroidPhysicalDevice> = AndroidPhysicalDataStore.resolveQrDeviceSync(
    context = context,
    payload = resolvedQrPayload.value,
    allowOfflineFallback = true,
)
