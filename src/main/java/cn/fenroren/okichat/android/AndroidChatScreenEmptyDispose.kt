/*
 * Disposal result for effects that have nothing to release.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

 internal class AndroidChatScreenEmptyDispose : DisposableEffectResult {
    override fun dispose() {}
}
