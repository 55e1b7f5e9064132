/*
 * Broadcasts account ids to callbacks registered in this process; each addListener call returns a
 * function that unregisters that listener.
 */
package cn.fenroren.okichat.android

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Process-local notification of hydration updates, keyed by account id.
 */
internal object AndroidFastBootstrapHydrationEvents {
    private val listeners = CopyOnWriteArraySet<(String) -> Unit>()

    fun addListener(listener: (String) -> Unit): () -> Unit {
        listeners.add(listener)
        return {
            listeners.remove(listener)
        }
    }

    fun notifyUpdated(accountId: String) {
        // A listener that throws is ignored, so the remaining listeners still run.
        listeners.forEach { listener ->
            runCatching { listener(accountId) }
        }
    }
}
