/*
 * Clears the shared active flag when the Compose effect leaves, telling holders of it to stop.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

class BirthScreenDisposable(private val active: AtomicBoolean) : DisposableEffectResult {
        override fun dispose() {
            active.set(false)
        }
    }
