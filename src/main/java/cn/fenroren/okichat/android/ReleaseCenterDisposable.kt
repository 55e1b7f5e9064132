/*
 * Closes the given release center when the DisposableEffect that returns this object is disposed.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

class ReleaseCenterDisposable(
    private val appReleaseCenter: AndroidAppReleaseCenter,
) : DisposableEffectResult {
    override fun dispose() {
        appReleaseCenter.close()
    }
}
