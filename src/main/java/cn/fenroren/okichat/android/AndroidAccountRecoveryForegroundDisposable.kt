/*
 * Compose effect cleanup for account recovery: on dispose it clears the shared active flag and
 * then ends the foreground activity registered under its token with the shared prefetch scheduler.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

internal class AndroidAccountRecoveryForegroundDisposable(
    private val active: AtomicBoolean,
    private val context: Context,
    private val foregroundToken: String,
) : DisposableEffectResult {
    override fun dispose() {
        active.set(false)
        Android3DBackgroundPrefetchScheduler.shared(context).endForegroundActivity(foregroundToken)
    }
}
