/*
 * A disposal result that does nothing, for effects with nothing to clean up.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class HallScreenEmptyDisposeEffect : DisposableEffectResult {
    override fun dispose() = Unit
}
