/*
 * Compose effect cleanup that ends the foreground activity whose token is held in state, then
 * clears that state.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class AndroidRestoreFlowTokenDisposable(
    private val context: Context,
    private val activeForegroundPrefetchTokenDelegate: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The token is read at dispose time, so it is whatever value the state holds at that
        // moment.
        Android3DBackgroundPrefetchScheduler.shared(context)
            .endForegroundActivity(activeForegroundPrefetchTokenDelegate.value)
        // This runs after ending the activity, so the state does not keep a token that has already
        // been ended.
        activeForegroundPrefetchTokenDelegate.value = null
    }
}
