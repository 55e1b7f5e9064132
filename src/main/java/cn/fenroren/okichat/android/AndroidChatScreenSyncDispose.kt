/*
 * Ends a chat screen's realtime sync hookup. It removes the lifecycle observer, then releases the
 * subscription, then tells the coordinator this owner left the foreground with reason
 * "chat_dispose".
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class AndroidChatScreenSyncDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val syncObserver: LifecycleEventObserver,
    private val unsubscribe: () -> Unit,
    private val syncOwner: String
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(syncObserver)
        unsubscribe()
        AndroidPhysicalRealtimeSyncCoordinator.detachForeground(syncOwner, "chat_dispose")
    }
}
