/*
 * Defines a voice-call connection's lifecycle and outbound traffic: connect once with an observer,
 * then send audio, vision and control messages, then close.
 */
package cn.fenroren.okichat.android

interface VoiceCallTransport {
    /**
     * Because observer follows defaulted parameters, callers who skip those defaults must pass
     * observer by name.
     */
    fun connect(
        baseUrl: String,
        deviceToken: String,
        context: VoiceSessionContext,
        advertisedCapabilities: Set<String> = emptySet(),
        interactionV2: Boolean = false,
        observer: VoiceTransportObserver,
    )

    fun sendMicFrame(frame: VoiceCapturedAudioFrame): Boolean

    fun sendMicPcm(pcm: ByteArray): Boolean

    /**
     * A read-only count of binary frames the implementation refused to send.
     */
    val blockedBinaryFrames: Int

    fun sendVisionFrame(payload: String): Boolean

    fun sendVisionSessionState(payload: String): Boolean

    fun sendText(text: String): Boolean

    fun sendGreet(): Boolean

    fun sendSay(text: String): Boolean

    fun sendInterrupt(): Boolean

    fun sendMode(command: AndroidVoiceModeCommand): Boolean

    fun sendVoiceMessageBegin(): Boolean

    fun sendVoiceMessageCommit(): Boolean

    fun sendVoiceMessageCancel(): Boolean

    val serverCapabilities: Set<String>

    /** Sends a raw control payload; unsupported unless a transport overrides it. */
    fun sendRawControl(payload: String): Boolean = false

    fun close()
}
