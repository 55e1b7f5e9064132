package cn.fenroren.okichat.android

/**
 * Collapses sync requests into one in-flight sync.
 * Any sync request arriving while a sync is running only marks one
 * "again" flag; it does not start another sync.
 */
class AndroidPhysicalSyncFlightGate {
    private val lock = Any()
    private var inFlight = false
    private var pendingResync = false

    fun tryBegin(): Boolean =
        synchronized(lock) {
            if (inFlight) {
                pendingResync = true
                false
            } else {
                inFlight = true
                // A new flight always starts with no pending resync.
                pendingResync = false
                true
            }
        }

    /**
     * Returns true when another requested sync should start immediately after
     * the current one finishes.
     */
    fun finish(): Boolean =
        synchronized(lock) {
            // On true, inFlight stays set, so the caller runs the follow-up sync without calling
            // tryBegin again.
            if (pendingResync) {
                pendingResync = false
                true
            } else {
                inFlight = false
                false
            }
        }

    fun reset() =
        synchronized(lock) {
            inFlight = false
            pendingResync = false
        }
}
