/*
 * Watches the device's default network and reports on the main thread whether it gives a usable
 * voice path. A ConnectivityManager callback calls handleUpdate, which works out the internet
 * capability and the WiFi, cellular or ethernet transports, passes them to
 * VoicePathTransitionTracker, and ORs any interface-change or offline-recovery result into pending
 * flags. A burst of callbacks collapses into one VoicePathTransition, posted 50 ms after the last
 * one. The lock guards the callback, the pending runnable and the flags. start must come before
 * any callbacks, and stop unregisters and clears the pending state.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

class AndroidVoicePathMonitor(context: Context) {
    companion object {
        const val DEBOUNCE_MILLIS: Long = 50L
    }

    private val connectivityManager: ConnectivityManager? =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private val tracker = VoicePathTransitionTracker()
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var debounceRunnable: Runnable? = null
    private var pendingInterfaceChanged: Boolean = false
    private var pendingRecoveredFromOffline: Boolean = false

    /**
     * Computed at construction so the value is meaningful before start. It is volatile because
     * callbacks write it off the main thread.
     */
    @Volatile var satisfied: Boolean = evaluateCurrentSatisfied()
        private set

    var onTransition: ((VoicePathTransition) -> Unit)? = null

    fun start() {
        synchronized(lock) {
            // Calling start again while registered does nothing. Without a ConnectivityManager,
            // nothing is ever registered.
            if (callback != null) return
            val cm = connectivityManager ?: return
            val newCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    handleUpdate(lost = null)
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    handleUpdate(lost = null)
                }

                override fun onLost(network: Network) {
                    handleUpdate(lost = network)
                }
            }
            callback = newCallback
            val registered = runCatching {
                cm.registerDefaultNetworkCallback(newCallback)
            }
            // If registration throws, the callback is cleared so a later start can try again.
            if (registered.isFailure) {
                callback = null
            }
        }
    }

    /**
     * Re-reads the current state without going through the tracker or firing onTransition.
     */
    fun refreshSatisfied(): Boolean {
        satisfied = evaluateCurrentSatisfied()
        return satisfied
    }

    fun stop() {
        synchronized(lock) {
            // Cancels a posted transition that has not run yet, so it is not delivered after stop.
            debounceRunnable?.let { mainHandler.removeCallbacks(it) }
            debounceRunnable = null
            callback?.let { registered ->
                runCatching { connectivityManager?.unregisterNetworkCallback(registered) }
            }
            callback = null
            tracker.reset()
            pendingInterfaceChanged = false
            pendingRecoveredFromOffline = false
        }
    }

    private fun handleUpdate(lost: Network?) {
        // The system is queried before taking the lock, and only the bookkeeping is done under it.
        val (newSatisfied, newKinds) = evaluateState(lost)
        synchronized(lock) {
            val (interfaceChanged, recoveredOffline) = tracker.record(newSatisfied, newKinds)
            // The flags stay set until a transition is delivered. An interface change reported
            // early in a burst is kept even if later callbacks report none.
            if (interfaceChanged) pendingInterfaceChanged = true
            if (recoveredOffline) pendingRecoveredFromOffline = true
            satisfied = newSatisfied
            // Each update replaces the pending runnable, so only the last one in a 50 ms window
            // fires.
            debounceRunnable?.let { mainHandler.removeCallbacks(it) }
            val next = Runnable {
                val transition: VoicePathTransition
                synchronized(lock) {
                    // The runnable reads satisfied when it fires, so it reports the newest state
                    // rather than the state when it was posted.
                    transition = VoicePathTransition(
                        satisfied = satisfied,
                        interfaceChanged = pendingInterfaceChanged,
                        recoveredFromOffline = pendingRecoveredFromOffline
                    )
                    pendingInterfaceChanged = false
                    pendingRecoveredFromOffline = false
                }
                // The listener is called outside the lock.
                onTransition?.invoke(transition)
            }
            debounceRunnable = next
            mainHandler.postDelayed(next, DEBOUNCE_MILLIS)
        }
    }

    private fun evaluateCurrentSatisfied(): Boolean = evaluateState(lost = null).first

    private fun evaluateState(lost: Network?): Pair<Boolean, Set<VoiceNetworkTransportKind>> {
        // Without a ConnectivityManager, the path is assumed usable.
        val cm = connectivityManager ?: return true to emptySet()
        val active = cm.activeNetwork ?: return false to emptySet()
        // The network passed to onLost counts as gone even if activeNetwork still returns it.
        if (active == lost) return false to emptySet()
        val capabilities = cm.getNetworkCapabilities(active) ?: return false to emptySet()
        val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val kinds = mutableSetOf<VoiceNetworkTransportKind>()
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            kinds.add(VoiceNetworkTransportKind.WIFI)
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            kinds.add(VoiceNetworkTransportKind.CELLULAR)
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            kinds.add(VoiceNetworkTransportKind.ETHERNET)
        }
        // Internet with none of the three transports gives false, and so does any of the
        // transports without internet.
        return (hasInternet && kinds.isNotEmpty()) to kinds
    }
}
