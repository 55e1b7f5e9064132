/*
 * Cleanup that only removes the lifecycle observer. Unlike the home-leave variant, it runs no
 * unsubscribe and does not touch realtime sync.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoveObserverOnDispose(
    private val accountHomeLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = accountHomeLifecycleOwner.lifecycle.removeObserver(observer)
}
