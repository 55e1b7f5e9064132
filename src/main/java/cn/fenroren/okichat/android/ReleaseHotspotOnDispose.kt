/*
 * Compose dispose handler that releases the hotspot and clears the store's active token provider,
 * but only if that provider is still this one.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

internal class ReleaseHotspotOnDispose(private val tokenProvider: DeviceTokenProvider) : DisposableEffectResult {
    override fun dispose() {
        AndroidPhysicalSoftApClient.releaseHotspot()
        if (AndroidPhysicalDataStore.activeTokenProvider === tokenProvider) {
            AndroidPhysicalDataStore.activeTokenProvider = null
        }
    }
}
