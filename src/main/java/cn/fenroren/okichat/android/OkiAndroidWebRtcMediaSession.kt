/*
 * Declares an audio session built on the WebRTC offer and answer exchange, with mute, playback and
 * packet-loss controls, and three nullable callbacks for ICE candidates and connection changes.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

interface OkiAndroidWebRtcMediaSession {
    var onIceCandidate: ((JSONObject) -> Unit)?
    var onConnected: (() -> Unit)?
    var onDisconnectedOrFailed: (() -> Unit)?

    fun createAudioOffer(onResult: (Result<String>) -> Unit)
    fun applyRemoteAnswer(sdp: String, onDone: (Throwable?) -> Unit)
    fun addRemoteIceCandidate(candidate: JSONObject)
    fun setMicMuted(muted: Boolean)
    fun setOutputMuted(muted: Boolean)
    /**
     * The ratio comes back through onResult, not as a return value.
     */
    fun currentPacketLossRatio(onResult: (Double) -> Unit)
    fun resumePlaybackAudio()
    fun flushPlaybackAudio()
    fun close()
}
