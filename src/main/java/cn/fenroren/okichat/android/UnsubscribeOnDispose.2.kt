package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

internal class UnsubscribeOnDispose(
    private val unsubscribe: () -> Unit
) : DisposableEffectResult {
    /**
     * Runs the stored callback when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        unsubscribe()
    }
}
