/*
 * Process-wide registry of three listener sets: account pending deletion, account purged, and
 * profile deleted. Each add call returns a lambda that unregisters that listener. Each notify call
 * invokes every listener registered in that set. Copy-on-write sets let listeners be added or
 * removed during a notify without disturbing the iteration in progress.
 */
package cn.fenroren.okichat.android

import java.util.concurrent.CopyOnWriteArraySet

object AndroidProtocolEventBus {
    private val pendingDeletionListeners = CopyOnWriteArraySet<() -> Unit>()
    private val accountPurgedListeners = CopyOnWriteArraySet<() -> Unit>()
    private val profileDeletedListeners = CopyOnWriteArraySet<(String?) -> Unit>()

    fun addAccountPendingDeletionListener(listener: () -> Unit): () -> Unit {
        pendingDeletionListeners.add(listener)
        // Removal matches the same lambda instance. Adding one instance twice stores it once, so a
        // single removal detaches it.
        return { pendingDeletionListeners.remove(listener) }
    }

    fun notifyAccountPendingDeletion() {
        // runCatching swallows any exception a listener throws, so one failing listener does not
        // stop the rest from being called.
        pendingDeletionListeners.forEach { listener -> runCatching { listener() } }
    }

    fun addAccountPurgedListener(listener: () -> Unit): () -> Unit {
        accountPurgedListeners.add(listener)
        return { accountPurgedListeners.remove(listener) }
    }

    fun notifyAccountPurged() {
        accountPurgedListeners.forEach { listener -> runCatching { listener() } }
    }

    fun addProfileDeletedListener(listener: (String?) -> Unit): () -> Unit {
        profileDeletedListeners.add(listener)
        return { profileDeletedListeners.remove(listener) }
    }

    fun notifyProfileDeleted(profileIdHint: String?) {
        profileDeletedListeners.forEach { listener -> runCatching { listener(profileIdHint) } }
    }
}
