/*
 * Cleanup for the account home effect. It removes the lifecycle observer, runs the unsubscribe
 * callback, then detaches this home owner from foreground realtime sync with the reason
 * home_leave.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverUnsubscribeOnDispose(
    private val accountHomeLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val unsubscribe: () -> Unit,
    private val homeOwner: String
) : DisposableEffectResult {
    override fun dispose() {
        accountHomeLifecycleOwner.lifecycle.removeObserver(observer)
        unsubscribe()
        AndroidPhysicalRealtimeSyncCoordinator.detachForeground(homeOwner, "home_leave")
    }
}
