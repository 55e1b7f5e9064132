/*
 * Turns successive path reports into interface-change and offline-recovery flags, remembering the
 * last non-empty interface set.
 */
package cn.fenroren.okichat.android

class VoicePathTransitionTracker {
    var lastInterfaces: Set<VoiceNetworkTransportKind> = emptySet()
        private set

    var wasUnsatisfied: Boolean = false
        private set

    fun record(
        satisfied: Boolean,
        activeInterfaces: Set<VoiceNetworkTransportKind>,
    ): Pair<Boolean, Boolean> {
        // Empty sets never count as a change. For example, {WIFI} then {} then {CELLULAR} flags a
        // change only on the third call.
        val changed =
            lastInterfaces.isNotEmpty() &&
                activeInterfaces.isNotEmpty() &&
                activeInterfaces != lastInterfaces
        if (activeInterfaces.isNotEmpty()) {
            lastInterfaces = activeInterfaces
        }
        // Recovery is reported once, on the first satisfied report after any unsatisfied one.
        val recovered =
            if (!satisfied) {
                wasUnsatisfied = true
                false
            } else {
                val result = wasUnsatisfied
                wasUnsatisfied = false
                result
            }
        return changed to recovered
    }

    fun reset() {
        lastInterfaces = emptySet()
        wasUnsatisfied = false
    }
}
