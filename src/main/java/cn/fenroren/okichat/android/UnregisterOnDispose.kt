/*
 * Cleanup that runs the given unregister callback when Compose disposes the effect.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class UnregisterOnDispose(
    private val unregister: () -> Unit
) : DisposableEffectResult {
    override fun dispose() = unregister()
}
