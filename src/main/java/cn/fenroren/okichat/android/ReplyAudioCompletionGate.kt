/*
 * Reports READY for a reply's audio only once the server has completed the active turn and local
 * playback has drained, in either order, then resets. receiveAudio starts a turn with both flags
 * cleared.
 */
package cn.fenroren.okichat.android

class ReplyAudioCompletionGate {
    enum class Outcome {
        PENDING,
        READY,
        IGNORED_NO_ACTIVE_AUDIO,
        IGNORED_TURN_MISMATCH
    }

    var activeTurn: Int? = null
        private set
    var serverCompleted: Boolean = false
        private set
    var localDrained: Boolean = false
        private set

    @Synchronized
    fun receiveAudio(turn: Int) {
        activeTurn = turn
        serverCompleted = false
        localDrained = false
    }

    @Synchronized
    fun markServerCompleted(turn: Int): Outcome {
        val expectedTurn = activeTurn ?: return Outcome.IGNORED_NO_ACTIVE_AUDIO
        // A completion for a turn other than the active one is ignored and leaves the flags
        // unchanged.
        if (expectedTurn != turn) return Outcome.IGNORED_TURN_MISMATCH
        serverCompleted = true
        return consumeIfReady()
    }

    @Synchronized
    fun markLocalDrained(): Outcome {
        if (activeTurn == null) return Outcome.IGNORED_NO_ACTIVE_AUDIO
        localDrained = true
        return consumeIfReady()
    }

    @Synchronized
    fun clear() {
        activeTurn = null
        serverCompleted = false
        localDrained = false
    }

    /**
     * E.g. receiveAudio(3), then markLocalDrained() gives PENDING, then markServerCompleted(3)
     * gives READY and activeTurn becomes null.
     */
    private fun consumeIfReady(): Outcome {
        if (!serverCompleted || !localDrained) return Outcome.PENDING
        clear()
        return Outcome.READY
    }
}
