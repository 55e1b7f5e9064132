// Stand-in for org.webrtc (Google's WebRTC native engine, not served here): the members that
// NativeAndroidWebRtcMediaSession calls. There is no media engine behind them: a peer connection
// can be built and closed, but it cannot produce an offer or apply an answer, so it reports those
// as failures and the voice call stays on its WebSocket channel.
package org.webrtc

import android.content.Context

open class MediaStreamTrack {
    fun setEnabled(enable: Boolean): Boolean = true

    fun dispose() = Unit
}

class AudioTrack : MediaStreamTrack()

class AudioSource {
    fun dispose() = Unit
}

class DataChannel

class MediaStream {
    @JvmField
    val audioTracks: MutableList<AudioTrack> = mutableListOf()
}

class IceCandidate(
    @JvmField val sdpMid: String?,
    @JvmField val sdpMLineIndex: Int,
    @JvmField val sdp: String,
)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField
    val mandatory: MutableList<KeyValuePair> = mutableListOf()
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    class RtpTransceiverInit(val direction: RtpTransceiverDirection)
}

class RTCStats(val type: String, val members: Map<String, Any>)

class RTCStatsReport(val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class IceServer

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy: ContinualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onConnectionChange(newState: PeerConnectionState) = Unit
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) = Unit
    }

    private var state = PeerConnectionState.NEW

    val receivers: List<RtpReceiver> = emptyList()

    fun connectionState(): PeerConnectionState = state

    fun addTransceiver(track: MediaStreamTrack, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver = RtpTransceiver()

    /**
     * Always reports failure through onCreateFailure, where the WebRTC library would build an
     * offer and hand it to onCreateSuccess.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        observer.onCreateFailure(NO_ENGINE)
    }

    /**
     * Both description setters always end in onSetFailure, unlike the library, which applies a
     * valid description and reports onSetSuccess.
     */
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        observer.onSetFailure(NO_ENGINE)
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        observer.onSetFailure(NO_ENGINE)
    }

    /**
     * Always false, so no remote candidate is ever taken; the library returns true for a candidate
     * it accepts.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean = false

    /**
     * Delivers an empty report, so a lookup of any stats entry finds nothing; the library reports
     * the connection's real stats.
     */
    fun getStats(callback: RTCStatsCollectorCallback) {
        callback.onStatsDelivered(RTCStatsReport(emptyMap()))
    }

    fun close() {
        if (state == PeerConnectionState.CLOSED) return
        state = PeerConnectionState.CLOSED
        observer.onConnectionChange(state)
    }

    fun dispose() = close()

    private companion object {
        const val NO_ENGINE = "WebRTC native engine is not available"
    }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(module: org.webrtc.audio.JavaAudioDeviceModule): Builder = this

        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    /**
     * Never returns null and ignores the configuration, though the library can return null when it
     * fails to build the connection.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack()

    fun dispose() = Unit

    companion object {
        @JvmStatic
        fun initialize(options: InitializationOptions) = Unit

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
