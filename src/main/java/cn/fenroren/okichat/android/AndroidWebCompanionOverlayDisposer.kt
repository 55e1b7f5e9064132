/*
 * Compose effect result that clears a shared flag when its effect leaves composition.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

class AndroidWebCompanionOverlayDisposer(
  private val active: AtomicBoolean,
) : DisposableEffectResult {
  override fun dispose() {
    active.set(false)
  }
}
