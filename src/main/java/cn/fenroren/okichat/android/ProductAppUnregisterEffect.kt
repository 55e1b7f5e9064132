/*
 * When the Compose effect ends, detaches the lifecycle observer and then runs the pending, purged
 * and profile-deleted unregister callbacks, in that order.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ProductAppUnregisterEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val unregisterPending: () -> Unit,
    private val unregisterPurged: () -> Unit,
    private val unregisterProfileDeleted: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        unregisterPending()
        unregisterPurged()
        unregisterProfileDeleted()
    }
}
