/*
 * Closes a profile picker effect: on dispose it clears the shared active flag and then tells the
 * scheduler that foreground activity for fgToken has ended.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

internal class AndroidProfilePickerDisposeEffect(
    private val active: AtomicBoolean,
    private val scheduler: Android3DBackgroundPrefetchScheduler,
    private val fgToken: String,
) : DisposableEffectResult {
    override fun dispose() {
        active.set(false)
        scheduler.endForegroundActivity(fgToken)
    }
}
