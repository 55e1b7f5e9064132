/*
 * Picks one outcome per voice_state message, checked in this order: gate refusal, then resuming,
 * then a repeat the gate wasn't awaiting, and otherwise the first handshake.
 */
package cn.fenroren.okichat.android

/** Classifies a received voice_state message using the transport gate's state. */
internal object VoiceStatePhaseClassifier {
    fun consume(
        gate: VoiceContextTransportGate,
        alreadyGotVoiceState: Boolean,
        isResuming: Boolean,
    ): VoiceStateReceiptOutcome {
        // This is read before receiveVoiceState, so the mid-call check uses the pre-receipt value.
        val waitingForServerConfirmation = gate.isAwaitingVoiceState
        if (!gate.receiveVoiceState()) return VoiceStateReceiptOutcome.IGNORED_BEFORE_CONTEXT
        if (isResuming) return VoiceStateReceiptOutcome.RECONNECT_HANDSHAKE_COMPLETED
        if (alreadyGotVoiceState && !waitingForServerConfirmation) return VoiceStateReceiptOutcome.MID_CALL_UPDATE
        return VoiceStateReceiptOutcome.INITIAL_HANDSHAKE_COMPLETED
    }
}
