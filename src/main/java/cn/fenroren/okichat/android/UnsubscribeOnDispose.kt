/*
 * Cleanup that runs the given unsubscribe callback when the effect leaves composition.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class UnsubscribeOnDispose(
    private val unsubscribe: () -> Unit
) : DisposableEffectResult {
    override fun dispose() = unsubscribe()
}
