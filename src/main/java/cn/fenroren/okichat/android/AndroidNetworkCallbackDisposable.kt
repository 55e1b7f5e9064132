/*
 * Undoes network and lifecycle registrations when its effect leaves composition, by unregistering
 * the connectivity callback and removing the observer from the home lifecycle owner.
 */
package cn.fenroren.okichat.android

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class AndroidNetworkCallbackDisposable(
    private val scope: DisposableEffectScope,
    private val homeLifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
    private val cm: ConnectivityManager?,
    private val networkCallback: ConnectivityManager.NetworkCallback,
) : DisposableEffectResult {

    override fun dispose() {
        // runCatching keeps an unregister failure, such as a callback that was never registered,
        // from skipping the observer removal below; a null manager skips this step.
        runCatching {
            cm?.unregisterNetworkCallback(networkCallback)
        }
        homeLifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
    }
}
