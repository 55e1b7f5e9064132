/*
 * Enforces the handshake order as a four-state machine. beginConnection arms it,
 * contextFrameQueued uses the one-time context slot, and receiveVoiceState activates it. Only
 * after that does admitsBinaryFrame let frames through. Every member synchronizes on the instance.
 */
package cn.fenroren.okichat.android

/** First outbound frame must be `context`; application data requires inbound `voice_state`. */
class VoiceContextTransportGate {
    private enum class State { DISCONNECTED, AWAITING_CONTEXT, AWAITING_VOICE_STATE, ACTIVE }
    private var state = State.DISCONNECTED
    var blockedBinaryFrames = 0
        private set

    val isAwaitingVoiceState: Boolean @Synchronized get() = state == State.AWAITING_VOICE_STATE

    @Synchronized fun beginConnection() { state = State.AWAITING_CONTEXT; blockedBinaryFrames = 0 }
    /**
     * Returns false if the context frame was already queued or no connection has begun.
     */
    @Synchronized fun contextFrameQueued(): Boolean {
        if (state != State.AWAITING_CONTEXT) return false
        state = State.AWAITING_VOICE_STATE
        return true
    }
    @Synchronized fun receiveVoiceState(): Boolean = when (state) {
        State.AWAITING_VOICE_STATE -> { state = State.ACTIVE; true }
        State.ACTIVE -> true
        State.DISCONNECTED, State.AWAITING_CONTEXT -> false
    }
    /**
     * Each rejection while not ACTIVE increments the counter, and only beginConnection resets it.
     */
    @Synchronized fun admitsBinaryFrame(): Boolean {
        val active = state == State.ACTIVE
        if (!active) blockedBinaryFrames += 1
        return active
    }
    @Synchronized fun close() { state = State.DISCONNECTED }
}
