/*
 * Ends the scheduler's foreground activity for fgToken when the owning Compose effect is disposed.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class ForegroundDisposable(
        private val scheduler: Android3DBackgroundPrefetchScheduler,
        private val fgToken: String
    ) : DisposableEffectResult {
        override fun dispose() {
            scheduler.endForegroundActivity(fgToken)
        }
    }
