/*
 * Lets concurrent preparations of the same key share one run: the first joinOrStart creates the
 * entry and should do the work, and later calls only attach listeners. The worker reports through
 * dispatchProgress and must end with finish, which removes the entry and calls each completion
 * listener once. Listeners run outside the lock on copied lists, with their exceptions swallowed.
 */
package cn.fenroren.okichat.android

internal object AndroidRolePrepareCoordinator {
    private val lock = Any()
    private val inFlight = HashMap<String, InFlightEntry>()

    fun joinOrStart(
        key: String,
        onProgress: (Double, String) -> Unit,
        onComplete: (AndroidPreparedRoleOutcome) -> Unit,
    ): Boolean {
        val replay = synchronized(lock) {
            val existing = inFlight[key]
            if (existing != null) {
                existing.progressListeners += onProgress
                existing.completionListeners += onComplete
                existing.lastFraction to existing.lastStatus
            } else {
                inFlight[key] = InFlightEntry().also {
                    it.progressListeners += onProgress
                    it.completionListeners += onComplete
                }
                null
            }
        }
        // Late joiners immediately get the latest stored progress.
        replay?.let { (fraction, status) ->
            runCatching { onProgress(fraction, status) }
        }
        // False means this caller created the entry and owns starting the work.
        return replay != null
    }

    fun dispatchProgress(key: String, fraction: Double, status: String) {
        val listeners = synchronized(lock) {
            val entry = inFlight[key] ?: return
            // The stored fraction never drops: 0.6 then 0.4 keeps 0.6, yet listeners still receive
            // 0.4.
            entry.lastFraction = maxOf(entry.lastFraction, fraction)
            entry.lastStatus = status
            entry.progressListeners.toList()
        }
        listeners.forEach { listener -> runCatching { listener(fraction, status) } }
    }

    fun finish(key: String, outcome: AndroidPreparedRoleOutcome) {
        val listeners = synchronized(lock) {
            inFlight.remove(key)?.completionListeners?.toList().orEmpty()
        }
        listeners.forEach { listener -> runCatching { listener(outcome) } }
    }

    private class InFlightEntry {
        val progressListeners = ArrayList<(Double, String) -> Unit>()
        val completionListeners = ArrayList<(AndroidPreparedRoleOutcome) -> Unit>()
        var lastFraction: Double = 0.0
        var lastStatus: String = "正在准备3D角色资源"
    }
}
