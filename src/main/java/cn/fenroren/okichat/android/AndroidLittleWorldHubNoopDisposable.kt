/*
 * Gives a Compose effect a result whose dispose does nothing.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

internal class AndroidLittleWorldHubNoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
