/*
 * Implements VoiceCallTransport so callers can hold it like any other transport while nothing is
 * ever sent. Its only state is a blocked-frame counter that stays at zero.
 */
package cn.fenroren.okichat.android

/** RTC transport stub: connecting reports that RTC is not enabled and every send is refused. */
class RtcVoiceTransportStub : VoiceCallTransport {
    /**
     * Empty, so any check for a server capability finds nothing.
     */
    override val serverCapabilities: Set<String> = emptySet()

    /**
     * Never incremented here, and the private setter keeps outside code from changing it, so it
     * reads 0.
     */
    override var blockedBinaryFrames: Int = 0
        private set

    override fun connect(
        baseUrl: String,
        deviceToken: String,
        context: VoiceSessionContext,
        advertisedCapabilities: Set<String>,
        interactionV2: Boolean,
        observer: VoiceTransportObserver,
    ) {
        // Reports the failure synchronously, before connect returns, without using any of its
        // arguments.
        observer.onFailure("RTC_TRANSPORT_NOT_ENABLED")
    }

    /**
     * Each send returns false, meaning the message was not sent.
     */
    override fun sendGreet(): Boolean = false
    override fun sendInterrupt(): Boolean = false
    override fun sendSay(text: String): Boolean = false
    override fun sendText(text: String): Boolean = false
    override fun sendMicPcm(pcm: ByteArray): Boolean = false
    override fun sendMicFrame(frame: VoiceCapturedAudioFrame): Boolean = false
    override fun sendMode(command: AndroidVoiceModeCommand): Boolean = false
    override fun sendVisionFrame(payload: String): Boolean = false
    override fun sendVisionSessionState(payload: String): Boolean = false
    override fun sendVoiceMessageBegin(): Boolean = false
    override fun sendVoiceMessageCommit(): Boolean = false
    override fun sendVoiceMessageCancel(): Boolean = false

    /**
     * Nothing to release, since connect opens nothing.
     */
    override fun close() = Unit
}
