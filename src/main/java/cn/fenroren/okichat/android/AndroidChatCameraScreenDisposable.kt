/*
 * Cleanup for a DisposableEffect: on dispose it first removes the lifecycle observer, then closes
 * the camera controller, so no lifecycle event reaches a closed controller.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class AndroidChatCameraScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val controller: AndroidWorldCameraController,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        controller.close()
    }
}
