/*
 * Carries a voice call over an OkHttp WebSocket. connect builds the request from the session
 * context and sends the context's first frame once the socket opens. Every text or binary downlink
 * then goes through acceptDownlink to the observer. A shared gate tracks the connection phase: mic
 * audio is sent only while it admits binary frames, and the first admitted voice-state message
 * triggers the client capability reply and starts the heartbeat. close and the listener's failure
 * and close callbacks share the same teardown (stop heartbeat, close gate) under the instance
 * lock.
 */
package cn.fenroren.okichat.android

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class VoiceWebSocketTransport(private val webSocketFactory: WebSocket.Factory = AndroidHttpClientFactory.newWebSocketClient()) : VoiceCallTransport {
    /**
     * Decides whether binary audio may go out and whether an incoming voice state is accepted; it
     * is reset on connect and closed on every teardown path.
     */
    private val gate = VoiceContextTransportGate()
    private var webSocket: WebSocket? = null
    /**
     * Set by close so that the onFailure OkHttp raises during our own shutdown is not reported to
     * the observer as an error.
     */
    @Volatile private var closedByClient = false
    /**
     * Written on every downlink from the socket thread and read by the heartbeat thread, hence
     * volatile.
     */
    @Volatile private var lastDownlinkNanos = 0L
    /**
     * Replaced by a RuntimeCapabilities downlink and cleared on connect and close, so a new
     * connection never sees the previous server's set.
     */
    @Volatile private var capabilities: Set<String> = emptySet()
    private var heartbeat: ScheduledExecutorService? = null
    /**
     * Only drives the every-50th-frame log; it is not synchronized.
     */
    private var micFrameCount = 0L

    override val serverCapabilities: Set<String> get() = capabilities
    override val blockedBinaryFrames: Int get() = gate.blockedBinaryFrames

    @Synchronized
    override fun connect(
        baseUrl: String,
        deviceToken: String,
        context: VoiceSessionContext,
        advertisedCapabilities: Set<String>,
        interactionV2: Boolean,
        observer: VoiceTransportObserver,
    ) {
        // One live socket per instance; close must run, because it clears webSocket, before
        // connect can be called again.
        require(webSocket == null) { "Voice transport is already connected" }
        val request = context.makeRequest(baseUrl, deviceToken)
        android.util.Log.d("OKI_VOICE", "VoiceWebSocketTransport connecting to: ${request.url}")
        closedByClient = false
        capabilities = emptySet()
        // Restarts the stall clock so a timestamp left from an earlier connection cannot count as
        // silence.
        lastDownlinkNanos = System.nanoTime()
        // Runs before newWebSocket so that any listener callback sees a gate already set for this
        // connection.
        gate.beginConnection()
        webSocket = webSocketFactory.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // firstFrame may throw; the error is turned into an observer failure plus cancel
                // rather than escaping the callback.
                runCatching { context.firstFrame() }
                    .onSuccess { frame ->
                        android.util.Log.d("OKI_VOICE", "WebSocket onOpen! Sending firstFrame: $frame")
                        val sent = webSocket.send(frame)
                        val queued = gate.contextFrameQueued()
                        android.util.Log.d("OKI_VOICE", "firstFrame sent=$sent, contextFrameQueued=$queued")
                        // Both OkHttp's send and the gate must accept the context frame; otherwise
                        // the socket is cancelled and onOpen is never reported.
                        if (!sent || !queued) {
                            observer.onFailure("Voice context first frame was not queued")
                            webSocket.cancel()
                        } else {
                            observer.onOpen()
                        }
                    }
                    .onFailure {
                        android.util.Log.e("OKI_VOICE", "context.firstFrame failed: ${it.message}", it)
                        observer.onFailure("First frame encode failed: ${it.message}")
                        webSocket.cancel()
                    }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                android.util.Log.d("OKI_VOICE", "WebSocket onMessage (text): $text")
                acceptDownlink(text, advertisedCapabilities, interactionV2, observer)
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                android.util.Log.d("OKI_VOICE", "WebSocket onMessage (bytes, size=${bytes.size})")
                // Binary downlinks are decoded as UTF-8 and parsed exactly like text ones.
                acceptDownlink(bytes.utf8(), advertisedCapabilities, interactionV2, observer)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                android.util.Log.e("OKI_VOICE", "WebSocket onFailure: ${t.message}, response code=${response?.code}", t)
                synchronized(this@VoiceWebSocketTransport) {
                    val current = this@VoiceWebSocketTransport.webSocket
                    // Tears down only for the current socket (or when none is set), so a late
                    // callback from an older socket cannot stop a newer connection's heartbeat.
                    if (current == null || current === webSocket) {
                        stopHeartbeat()
                        gate.close()
                    }
                }
                // Reports the HTTP status when the handshake produced a response, otherwise the
                // exception's class name.
                if (!closedByClient) {
                    observer.onFailure(response?.let { "HTTP_${it.code}" } ?: t.javaClass.simpleName)
                }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                android.util.Log.d("OKI_VOICE", "WebSocket onClosed: code=$code, reason=$reason")
                synchronized(this@VoiceWebSocketTransport) {
                    val current = this@VoiceWebSocketTransport.webSocket
                    if (current == null || current === webSocket) {
                        stopHeartbeat()
                        gate.close()
                    }
                }
                // Only close code 1000 (normal closure) counts as a clean end.
                observer.onClosed(code == 1000)
            }
        })
    }

    override fun sendMicPcm(pcm: ByteArray): Boolean {
        // PCM16 samples are two bytes each, so an odd length throws IllegalArgumentException.
        require(pcm.size % 2 == 0) { "PCM16 byte count must be even" }
        val admitted = gate.admitsBinaryFrame()
        // The count is post-incremented, so frames 0, 50, 100… are logged, but they print as #1,
        // #51, #101.
        if (micFrameCount++ % 50 == 0L) {
            android.util.Log.d("OKI_VOICE", "sendMicPcm frame #${micFrameCount}, size=${pcm.size}, admitted=$admitted, wsConnected=${webSocket != null}")
        }
        // False when the gate refuses, no socket exists, or OkHttp's send rejects the frame.
        return admitted && webSocket?.send(pcm.toByteString()) == true
    }

    override fun sendMicFrame(frame: VoiceCapturedAudioFrame): Boolean {
        require(frame.pcm.size % 2 == 0) { "PCM16 byte count must be even" }
        val admitted = gate.admitsBinaryFrame()
        if (micFrameCount++ % 50 == 0L) {
            android.util.Log.d("OKI_VOICE", "sendMicFrame #${micFrameCount}, size=${frame.pcm.size}, serverCaps=${serverCapabilities}, admitted=$admitted, wsConnected=${webSocket != null}")
        }
        if (!admitted) return false
        // The envelope is used only after the server advertised "audio_envelope_v1"; if encode
        // returns null, raw PCM is sent instead.
        val binaryFrame = if (serverCapabilities.contains("audio_envelope_v1")) {
            VoiceAudioEnvelopeV1.encode(frame) ?: frame.pcm
        } else {
            frame.pcm
        }
        return webSocket?.send(binaryFrame.toByteString()) == true
    }

    /**
     * Unlike the calls below, text goes through VoiceUplink.text before sending; all of them
     * return false without a socket.
     */
    override fun sendText(text: String) = webSocket?.send(VoiceUplink.text(text)) == true
    override fun sendGreet() = sendControl(VoiceUplink.greet())
    override fun sendSay(text: String) = sendControl(VoiceUplink.say(text))
    override fun sendMode(command: AndroidVoiceModeCommand) = sendControl(command.payload)
    override fun sendRawControl(payload: String) = sendControl(payload)
    override fun sendInterrupt() = sendControl(VoiceUplink.interrupt())
    override fun sendVoiceMessageBegin() = sendControl(VoiceUplink.voiceMessageBegin())
    override fun sendVoiceMessageCommit() = sendControl(VoiceUplink.voiceMessageCommit())
    override fun sendVoiceMessageCancel() = sendControl(VoiceUplink.voiceMessageCancel())
    override fun sendVisionSessionState(payload: String) = sendControl(payload)
    override fun sendVisionFrame(payload: String) = sendControl(payload)

    @Synchronized
    override fun close() {
        // Set first, so callbacks triggered by the close below are not reported as failures.
        closedByClient = true
        capabilities = emptySet()
        stopHeartbeat()
        gate.close()
        // 1000 is a normal closure; clearing the field afterwards lets connect run again.
        webSocket?.close(1000, null)
        webSocket = null
    }

    private fun acceptDownlink(
        raw: String,
        advertisedCapabilities: Set<String>,
        interactionV2: Boolean,
        observer: VoiceTransportObserver,
    ) {
        // Any downlink, even one that fails to parse, resets the stall clock.
        lastDownlinkNanos = System.nanoTime()
        val message = VoiceDownlink.parse(raw)
        // Unparseable messages are logged and dropped, never forwarded.
        if (message == null) {
            android.util.Log.w("OKI_VOICE", "acceptDownlink: VoiceDownlink.parse returned null for text: $raw")
            return
        }
        android.util.Log.d("OKI_VOICE", "acceptDownlink parsed message: ${message::class.java.simpleName}")
        if (message is VoiceDownlink.RuntimeCapabilities) {
            capabilities = message.capabilities
            android.util.Log.d("OKI_VOICE", "RuntimeCapabilities negotiated: ${serverCapabilities}")
        }
        if (message is VoiceDownlink.VoiceState) {
            // Read before receiveVoiceState, because that call may change the gate's state.
            val first = gate.isAwaitingVoiceState
            val admitted = gate.receiveVoiceState()
            android.util.Log.d("OKI_VOICE", "VoiceState received! wasAwaiting=$first, admitted=$admitted")
            // A voice state the gate refuses is not forwarded to the observer.
            if (!admitted) return
            // The capability reply and the heartbeat start only on the first admitted voice state,
            // not on later ones.
            if (first) {
                webSocket?.send(
                    VoiceUplink.clientCapabilities(
                        capabilities = advertisedCapabilities,
                        interactionV2 = interactionV2,
                    ),
                )
                startHeartbeat(observer)
            }
        }
        // Reached by every parsed message except a refused voice state.
        observer.onDownlink(message)
    }

    private fun sendControl(payload: String): Boolean {
        return webSocket?.send(payload) == true
    }

    @Synchronized
    private fun startHeartbeat(observer: VoiceTransportObserver) {
        // Prevents two schedulers from running if the heartbeat is started again.
        stopHeartbeat()
        // A daemon thread, so the heartbeat cannot keep the process alive on its own.
        val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "oki-voice-heartbeat").apply { isDaemon = true }
        }
        scheduler.scheduleAtFixedRate({
            // Too long without any downlink: report a stall instead of pinging.
            val quietNanos = System.nanoTime() - lastDownlinkNanos
            // With a 3 s period and a 9 s threshold, silence longer than 9 s replaces the ping
            // with onStalled. This repeats on every tick until a downlink arrives or the heartbeat
            // stops.
            if (quietNanos > DOWNLINK_STALL_SECONDS * 1_000_000_000L) {
                observer.onStalled()
            } else {
                webSocket?.send(VoiceUplink.ping())
            }
        }, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS)
        heartbeat = scheduler
    }

    @Synchronized
    private fun stopHeartbeat() {
        // shutdownNow cancels the periodic task, so no tick runs after teardown except one already
        // in progress.
        heartbeat?.shutdownNow()
        heartbeat = null
    }

    companion object {
        const val PRODUCTION_BASE_URL = "wss://voice.service.example/ws"
        /**
         * Ping period; against the 9 s stall limit, a stall needs about three silent periods.
         */
        const val HEARTBEAT_SECONDS = 3L
        const val DOWNLINK_STALL_SECONDS = 9L
    }
}
