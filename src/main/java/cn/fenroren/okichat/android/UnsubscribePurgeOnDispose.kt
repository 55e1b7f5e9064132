/*
 * Cleanup that first runs the purge unsubscribe, then stops all realtime sync with the reason
 * home_screen_disposed.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class UnsubscribePurgeOnDispose(
    private val unsubscribePurge: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        unsubscribePurge()
        AndroidPhysicalRealtimeSyncCoordinator.stopAll("home_screen_disposed")
    }
}
