/*
 * Lets a Compose disposable effect release the soft AP hotspot once the effect leaves composition.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

internal class HotspotDisposable : DisposableEffectResult {
    override fun dispose() {
        AndroidPhysicalSoftApClient.releaseHotspot()
    }
}
