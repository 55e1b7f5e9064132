/*
 * On dispose, this detaches the voice-call lifecycle observer from its owner and dismisses the
 * quota store's voice airbag.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class VoiceCallObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val quotaStore: AndroidCompanionQuotaStore,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        quotaStore.dismissVoiceAirbag()
    }
}
