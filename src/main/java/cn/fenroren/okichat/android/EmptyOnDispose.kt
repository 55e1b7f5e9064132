/*
 * A dispose result with nothing to release, for effects that register no cleanup.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class EmptyOnDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
