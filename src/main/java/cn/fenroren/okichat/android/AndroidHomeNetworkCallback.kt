package cn.fenroren.okichat.android

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Watches internet connectivity and asks [recoveryTracker] whether the avatar
 * should be recovered when the network state changes.
 */
class AndroidHomeNetworkCallback(
    private val mainHandler: Handler,
    private val recoveryTracker: AndroidHomeAvatarRecoveryTracker,
    private val active: AtomicBoolean,
    private val latestComponents: State<AndroidPreparedRoleComponents?>,
    private val latestIsAvatarFailure: State<Boolean>,
    private val latestHasFirstFrame: State<Boolean>,
    private val cm: ConnectivityManager?,
    private val triggerRecovery: () -> Unit,
) : ConnectivityManager.NetworkCallback() {

    // The decision is made on the main thread, where the Compose state is read.
    private fun handleNetworkState(nowAvailable: Boolean) {
        // Compose state is read when the posted block runs, not when the callback fired.
        mainHandler.post {
            if (recoveryTracker.onNetworkCapabilitiesChanged(
                    nowAvailable,
                    active.get(),
                    latestComponents.value != null,
                    latestIsAvatarFailure.value,
                    latestHasFirstFrame.value,
                )
            ) {
                triggerRecovery()
            }
        }
    }

    override fun onAvailable(network: Network) {
        // If there is no ConnectivityManager or no capabilities for this network, the network is
        // assumed to have internet.
        val hasCapability = cm?.getNetworkCapabilities(network)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ?: true
        handleNetworkState(hasCapability)
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        // Only the internet capability is checked, so a network counts before it is validated.
        handleNetworkState(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
    }

    /**
     * With no ConnectivityManager or no active network, internet is treated as lost.
     */
    override fun onLost(network: Network) {
        // Another network may still provide internet after this one is lost.
        val stillAvailable = cm?.activeNetwork
            ?.let { cm.getNetworkCapabilities(it) }
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        handleNetworkState(stillAvailable)
    }
}
