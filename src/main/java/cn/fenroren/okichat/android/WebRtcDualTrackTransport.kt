/*
 * Runs a voice call over a real-time path, which is a control WebSocket carrying JSON signalling
 * plus a WebRTC media session for audio, and hands the call to a second VoiceCallTransport when
 * that path cannot be used or degrades. connect either starts the fallback at once (feature off,
 * tier gate failed, no RTC URL, clone mode) or opens the control socket, sends the context's first
 * frame and waits for voice_state. A voice_state marked webrtc then starts the offer, answer and
 * ICE exchange over the same socket. Until ICE connects, or until a mid-call fallback reports its
 * own voice_state, greet, text, vision and voice-message requests are held in fields and replayed
 * in a fixed order. One scheduler thread runs the connect watchdog, packet-loss sampling,
 * heartbeat and slot-drain reconnect. Every path that abandons RTC goes through
 * triggerFallbackToStandardWebSocket, whose flags let it run at most once per connect.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Without a Context, the default media factory is null and the SVIP gate is off, so a voice_state
 * asking for webrtc falls back at once. With a Context, each negotiation builds a
 * NativeAndroidWebRtcMediaSession. udpConnectTimeoutMs (floored at 50 ms) bounds the time until
 * ICE connects. Each loss sample, taken every packetLossSampleIntervalMs, is compared with
 * packetLossThreshold. heartbeatIntervalMs (floored at 25 ms) paces pings, and
 * downlinkStallTimeoutMs sets how long the control socket may stay silent.
 */
class WebRtcDualTrackTransport(
    context: Context? = null,
    private val instantResponseEnabled: Boolean = true,
    private val mediaSessionFactory: (() -> OkiAndroidWebRtcMediaSession)? = context?.let { ctx -> { NativeAndroidWebRtcMediaSession(ctx) } },
    private val fallbackFactory: () -> VoiceCallTransport = { VoiceWebSocketTransport() },
    private val controlSocketFactory: () -> WebSocket.Factory = { AndroidHttpClientFactory.newWebSocketClient() },
    private val rtcEndpointOverride: String? = null,
    private val udpConnectTimeoutMs: Long = 3000L,
    private val packetLossThreshold: Double = 0.45,
    private val packetLossSampleIntervalMs: Long = 1000L,
    private val canonicalProfileId: String? = null,
    private val heartbeatIntervalMs: Long = 3000L,
    private val downlinkStallTimeoutMs: Long = 9000L,
    private val enforceSvipRuntimeGate: Boolean = context != null,
    private val preferredVoiceSpeedOverride: Double? = null,
) : VoiceCallTransport {
    // Called with true and the active server turn on the first non-blank reply_text of a turn.
    // Called with false and the reported turn on reply_audio_complete, and with false and 0 when
    // teardown or fallback ends a turn that was speaking; stop_audio and sendInterrupt clear the
    // flag without calling it.
    var onRtcSpeakingStateChanged: ((Boolean, Int) -> Unit)? = null
    // Invoked once the control socket reports quota_exceeded, after timers are cancelled and the
    // mic is forced mute.
    var onQuotaExceeded: (() -> Unit)? = null
    // Invoked after the fallback transport is started with emitWeakHint set, that is, for
    // fallbacks caused by network or engine trouble rather than by a mode that needs the legacy
    // channel.
    var onWeakNetworkFallback: (() -> Unit)? = null
    // Invoked for an idle_hangup control message; the transport itself stays open.
    var onIdleHangup: (() -> Unit)? = null
    // Invoked at the end of every fallback that passes the guards in
    // triggerFallbackToStandardWebSocket, whatever the reason.
    var onLegacyAudioFallback: (() -> Unit)? = null

    // Per-instance listener for behavior_frame messages. It runs before the companion's registered
    // listeners, and anything it throws is swallowed.
    var onBehaviorIntent: ((sessionId: String, bodyIntent: String, faceClip: String?, actionId: String) -> Unit)? = null

    /**
     * ICE 连接前或备路 voice_state 前暂存的 greet/text，连接就绪后补发。
     */
    private val pendingPreConnectQueue = mutableListOf<PendingPreConnectItem>()

    // Filled from runtime_capabilities on either path, cleared when RTC is abandoned and when
    // connect starts over.
    override val serverCapabilities: Set<String> get() = _serverCapabilities
    // Volatile because socket callbacks and the fallback observer write it while callers read it
    // from other threads.
    @Volatile
    private var _serverCapabilities: Set<String> = emptySet()

    /** 处于 RTC 通道且未关闭时，音频硬件由本传输持有。 */
    val ownsAudioHardware: Boolean
        get() = !usingFallback && !directStandardMode && !closedByClient

    // Mirrors rtcSpeaking, which is only raised by reply_text on the RTC path.
    val isRtcSpeaking: Boolean
        get() = rtcSpeaking

    // Only the fallback transport counts blocked binary frames, so the RTC path always reports 0.
    override val blockedBinaryFrames: Int
        get() = fallbackTransport?.blockedBinaryFrames ?: 0

    // Values from the last connect, kept so that a slot-drain reconnect and a fallback can rebuild
    // the call without the caller.
    private var savedBaseUrl = ""
    private var savedDeviceToken = ""
    private var savedContext: VoiceSessionContext? = null
    private var savedAdvertisedCapabilities: Set<String> = emptySet()
    private var savedInteractionV2 = false
    private var savedObserver: VoiceTransportObserver? = null

    // At most one control socket is current; listener callbacks compare against this field to drop
    // events from sockets that were replaced.
    private var controlSocket: WebSocket? = null
    // Created per negotiation and cleared on any teardown; callbacks check identity against it to
    // ignore a session that was closed.
    private var mediaSession: OkiAndroidWebRtcMediaSession? = null
    private var fallbackTransport: VoiceCallTransport? = null

    // Set when the control socket opens and never cleared by fallback, so the fallback's own
    // onOpen is not reported a second time after a mid-call switch.
    private var controlOpened = false
    // True only between the media session's onConnected and the next teardown, fallback or drain.
    // Buffering and the watchdog depend on it.
    private var rtcConnected = false

    private var udpWatchdogFuture: ScheduledFuture<*>? = null
    private var lossMonitorFuture: ScheduledFuture<*>? = null
    private var drainReconnectFuture: ScheduledFuture<*>? = null
    private var scheduler: ScheduledExecutorService? = null

    // Number of consecutive loss samples above the threshold; two in a row trigger fallback.
    private var highLossStreak = 0
    // Raised when a socket reopens after slot_draining. The next voice_state then re-sends the
    // last mode, because the new server slot has none.
    private var slotDrainAwaitingVoiceState = false
    /** 备路已启动但尚未收到 voice_state。 */
    private fun isAwaitingFallbackVoiceState(): Boolean {
        // Direct standard mode never waits here because its calls go straight to the fallback
        // transport. The flag is only raised after a mid-call switch and drops once the fallback's
        // first voice_state has been replayed.
        return usingFallback && !directStandardMode && !fallbackReplayedAfterVoiceState
    }
    // Starts from the constructor override; connect replaces it with the cached per-profile speed
    // when no override is given.
    private var preferredVoiceSpeed: Double? = preferredVoiceSpeedOverride
    // Updated on every control frame received and read by the heartbeat task to detect a stalled
    // downlink.
    @Volatile
    private var lastControlDownlinkNanos: Long = 0L
    private var heartbeatFuture: ScheduledFuture<*>? = null
    // Both mute flags are remembered so that a media session created later gets the same state.
    private var micMuted = false
    private var outputMuted = false
    // Once set, it blocks fallback, negotiation and watchdog actions until the next connect.
    private var quotaExceeded = false
    // Mid-call switch to the fallback transport, as opposed to directStandardMode, which is chosen
    // up front in connect. Neither is cleared except by connect.
    private var usingFallback = false
    private var directStandardMode = false
    // Stays set after close so that late socket, media and timer callbacks return early.
    private var closedByClient = false
    // Suppresses the close, failure and ICE-loss handling of the socket and session being torn
    // down for slot_draining.
    private var drainingReconnect = false
    // Only the newest vision state is kept; each new call overwrites the previous one.
    private var pendingVisionStatePayload: String? = null
    /** 备路等待 voice_state 时暂存的相机帧。 */
    private var pendingVisionFramePayload: String? = null
    /** 备路收到 voice_state 后补发 voice_message_begin。 */
    private var pendingVoiceMessageBegin = false
    // Replay of buffered requests happens once per fallback start, on the first VoiceState it
    // reports.
    private var fallbackReplayedAfterVoiceState = false
    // Kept even while buffering, so it can be replayed after a slot drain or on fallback when the
    // server's mode differs.
    private var lastVoiceMode: AndroidVoiceModeCommand? = null
    // Limits the minimal set_mode retry to one per fallback start.
    private var fallbackVoiceModeRetrySent = false
    private var rtcSpeaking = false
    // Turn number from the last reply_text with turnId above 0; zero means no turn is known.
    private var activeServerTurnId = 0
    // Wall-clock start of the current spoken turn, used to estimate played audio when
    // interrupting.
    private var turnPlaybackStartedAtMs = 0L
    private var lastTouchActivitySentAtMs = 0L

    @Synchronized
    override fun connect(
        baseUrl: String,
        deviceToken: String,
        context: VoiceSessionContext,
        advertisedCapabilities: Set<String>,
        interactionV2: Boolean,
        observer: VoiceTransportObserver,
    ) {
        // Closes anything left from an earlier call, including the scheduler, and resets every
        // flag, so one instance can be reconnected.
        teardownInternal(resetFlags = true)
        savedBaseUrl = baseUrl
        savedDeviceToken = deviceToken
        savedContext = context
        savedAdvertisedCapabilities = advertisedCapabilities
        savedInteractionV2 = interactionV2
        savedObserver = observer

        // A non-blank canonical profile id takes precedence over the context's profile for the
        // speed lookup.
        val canonicalProfile =
            canonicalProfileId?.trim()?.takeIf { it.isNotEmpty() } ?: context.profile
        preferredVoiceSpeed =
            preferredVoiceSpeedOverride ?: cachedProfileVoiceSpeed(canonicalProfile)

        // The tier check only applies when the gate is enforced, which by default means a Context
        // was given.
        val allowRuntime = !enforceSvipRuntimeGate || AndroidCompanionQuotaStore.tier == AndroidCompanionQuotaTier.SVIP
        val rtcUrl = if (instantResponseEnabled && allowRuntime) resolveRtcWebSocketUrl(baseUrl, rtcEndpointOverride) else null
        // Any of these cases selects the fallback transport for the whole call, without a
        // weak-network hint.
        if (!instantResponseEnabled || !allowRuntime || rtcUrl == null) {
            directStandardMode = true
            startFallbackTransport(emitWeakHint = false)
            return
        }
        // Clone voice in the first frame needs the legacy channel, so RTC is not attempted at all.
        if (contextRequiresLegacyChannel(context)) {
            directStandardMode = true
            startFallbackTransport(emitWeakHint = false)
            return
        }
        // Otherwise the call starts on the RTC path; media negotiation waits for the server's
        // voice_state.
        connectControlSocket(rtcUrl, resendingContext = false)
    }

    // On the RTC path the bytes are not sent here, because audio flows through the media session.
    // The result only says whether a control socket exists and quota is not exceeded. While a
    // mid-call fallback has not yet sent voice_state, audio is dropped and false is returned.
    @Synchronized
    override fun sendMicPcm(pcm: ByteArray): Boolean {
        if (isAwaitingFallbackVoiceState()) return false
        if (usingFallback || directStandardMode) {
            return fallbackTransport?.sendMicPcm(pcm) == true
        }
        return controlSocket != null && !quotaExceeded
    }

    // Same rules as sendMicPcm: delegated on fallback, dropped while waiting for the fallback's
    // voice_state, and only a readiness check on the RTC path.
    @Synchronized
    override fun sendMicFrame(frame: VoiceCapturedAudioFrame): Boolean {
        if (isAwaitingFallbackVoiceState()) return false
        if (usingFallback || directStandardMode) {
            return fallbackTransport?.sendMicFrame(frame) == true
        }
        return controlSocket != null && !quotaExceeded
    }

    // Blank text returns false. Text is queued while the fallback awaits voice_state, delegated
    // once a fallback exists, queued again before ICE connects on the RTC path, and otherwise sent
    // on the control socket. Queued text keeps its order and is wrapped into a message only when
    // it is flushed.
    override fun sendText(text: String): Boolean {
        synchronized(this) {
        if (text.isNotBlank()) {
            if (isAwaitingFallbackVoiceState()) {
                pendingPreConnectQueue.add(PendingPreConnectItem("text", text))
                return true
            }
            fallbackTransport?.let { return it.sendText(text) }
            if (!rtcConnected && !usingFallback && !directStandardMode) {
                pendingPreConnectQueue.add(PendingPreConnectItem("text", text))
                Log.d(TAG, "[OKI_RTC_ANDROID] buffering text until ICE connected")
                return true
            }
            return sendControlJson(VoiceUplink.text(text))
        }
        return false
        }
    }

    // Only one greet is ever queued: a later greet replaces the earlier entry in place. For
    // example, with the queue [greet, text A], a second greet leaves [greet, text A] rather than
    // appending. Queued greets store the encoded payload. On fallback replay that payload is
    // ignored and the fallback builds its own greet.
    override fun sendGreet(): Boolean {
        synchronized(this) {
        val greetPayload = VoiceUplink.greet()
        if (isAwaitingFallbackVoiceState()) {
            val greetIdx = pendingPreConnectQueue.indexOfFirst { it.kind == "greet" }
            if (greetIdx >= 0) pendingPreConnectQueue[greetIdx] = PendingPreConnectItem("greet", greetPayload)
            else pendingPreConnectQueue.add(PendingPreConnectItem("greet", greetPayload))
            return true
        }
        fallbackTransport?.let { return it.sendGreet() }
        if (!rtcConnected && !usingFallback && !directStandardMode) {
            val greetIdx = pendingPreConnectQueue.indexOfFirst { it.kind == "greet" }
            if (greetIdx >= 0) pendingPreConnectQueue[greetIdx] = PendingPreConnectItem("greet", greetPayload)
            else pendingPreConnectQueue.add(PendingPreConnectItem("greet", greetPayload))
            Log.d(TAG, "[OKI_RTC_ANDROID] buffering greet until ICE connected")
            return true
        }
        return sendControlJson(greetPayload)
        }
    }

    // Never buffered: while waiting for the fallback it returns false, and before a control socket
    // exists the send also returns false.
    override fun sendSay(text: String): Boolean {
        if (isAwaitingFallbackVoiceState()) return false
        fallbackTransport?.let { return it.sendSay(text) }
        return sendControlJson(VoiceUplink.say(text))
    }

    // The command is stored before any check, so that it can be replayed after a slot drain or
    // when the fallback's voice_state reports a different mode.
    override fun sendMode(command: AndroidVoiceModeCommand): Boolean {
        lastVoiceMode = command
        if (isAwaitingFallbackVoiceState()) return true
        // Clone mode cannot run over RTC, so selecting it mid-call moves the call to the fallback
        // without a weak hint. The stored command is then re-sent when the fallback's voice_state
        // shows another mode.
        if (!usingFallback && !directStandardMode && command.mode == "clone") {
            triggerFallbackToStandardWebSocket("clone_voice_requires_legacy_channel", emitWeakHint = false)
            return true
        }
        fallbackTransport?.let { return it.sendMode(command) }
        return sendControlJson(enrichSetModePayload(command.payload, preferredVoiceSpeed))
    }

    // Sent after every voice_state: the advertised capabilities, plus the theater prompt cut from
    // the persona when there is one.
    private fun buildEnrichedClientCapabilities(): String {
        val base = VoiceUplink.clientCapabilities(
            savedAdvertisedCapabilities,
            savedInteractionV2,
        )
        return enrichClientCapabilitiesPayload(
            base,
            extractTheaterRoleplayPrompt(savedContext?.persona),
        )
    }

    // Without turn data, the played time comes from the playback start time and the turn from the
    // last reply_text.
    override fun sendInterrupt(): Boolean = sendInterrupt(turnId = 0, playedAudioMs = 0, token = null)

    // Local playback is flushed first, so audio stops even when nothing can be sent. A fallback
    // receives a plain interrupt without turn data.
    fun sendInterrupt(turnId: Int, playedAudioMs: Int, token: String? = null): Boolean {
        mediaSession?.flushPlaybackAudio()
        if (isAwaitingFallbackVoiceState()) return true
        fallbackTransport?.let { return it.sendInterrupt() }
        // The server's own turn number wins over the caller's; the caller's is used only when no
        // reply_text turn is active.
        val effectiveTurnId = if (this.activeServerTurnId > 0) this.activeServerTurnId else turnId
        // When the caller gives no played time, it is estimated from the turn's playback start.
        // For example, playback that began 1,200 ms ago yields 1200, and no known start yields 0.
        val actualPlayedMs = if (playedAudioMs > 0) playedAudioMs else {
            if (turnPlaybackStartedAtMs > 0L) {
                (System.currentTimeMillis() - turnPlaybackStartedAtMs).coerceAtLeast(0L).toInt()
            } else {
                0
            }
        }
        // Speaking state is cleared without calling onRtcSpeakingStateChanged.
        rtcSpeaking = false
        turnPlaybackStartedAtMs = 0L
        val payload = JSONObject()
            .put("type", "interrupt")
            .put("turnId", effectiveTurnId)
            .put("playedAudioMs", actualPlayedMs)
        if (!token.isNullOrBlank()) payload.put("token", token)
        val json = payload.toString()
        Log.d(TAG, "[OKI_RTC_ANDROID] tx interrupt turnId=$effectiveTurnId playedMs=$actualPlayedMs")
        return sendControlJson(json)
    }

    // Only on the live RTC path, and throttled to one message per 1.5 s. Calls at 0, 1,000 and
    // 1,600 ms send at 0 and 1,600. The timestamp is updated before sending, so a failed send
    // still starts a new window.
    fun sendTouchActivity(): Boolean {
        if (usingFallback || directStandardMode || closedByClient) return false
        val nowMs = System.currentTimeMillis()
        if (nowMs - lastTouchActivitySentAtMs < 1_500L) return false
        lastTouchActivitySentAtMs = nowMs
        return sendControlJson("{\"type\":\"touch_activity\"}")
    }

    /** 透传播放器/后台任务状态。 */
    fun sendMediaState(musicPlaying: Boolean? = null, backgroundJobActive: Boolean? = null): Boolean {
        if (usingFallback || directStandardMode || closedByClient) return false
        val payload = JSONObject().put("type", "media_state")
        musicPlaying?.let { payload.put("musicPlaying", it) }
        backgroundJobActive?.let { payload.put("backgroundJobActive", it) }
        return sendControlJson(payload.toString())
    }

    // While the quota is exceeded, the media session stays muted even if the caller unmutes.
    fun setMediaMicMuted(muted: Boolean) {
        micMuted = muted
        mediaSession?.setMicMuted(muted || quotaExceeded)
    }

    fun setMediaOutputMuted(muted: Boolean) {
        outputMuted = muted
        mediaSession?.setOutputMuted(muted)
    }

    // On the RTC path this always switches the call to the fallback. The pending flag makes the
    // fallback receive the begin once its voice_state arrives. While already waiting for that
    // voice_state, only the flag is set.
    override fun sendVoiceMessageBegin(): Boolean {
        if (isAwaitingFallbackVoiceState()) {
            pendingVoiceMessageBegin = true
            return true
        }
        fallbackTransport?.let { return it.sendVoiceMessageBegin() }
        pendingVoiceMessageBegin = true
        triggerFallbackToStandardWebSocket("voice_message_begin_requires_legacy_channel", emitWeakHint = false)
        return true
    }

    // Delegated when a fallback exists; otherwise sent on the control socket, returning false when
    // there is none.
    override fun sendVoiceMessageCommit(): Boolean {
        fallbackTransport?.let { return it.sendVoiceMessageCommit() }
        return sendControlJson(VoiceUplink.voiceMessageCommit())
    }

    override fun sendVoiceMessageCancel(): Boolean {
        fallbackTransport?.let { return it.sendVoiceMessageCancel() }
        return sendControlJson(VoiceUplink.voiceMessageCancel())
    }

    // The latest state is held while the fallback awaits voice_state, or on the RTC path until ICE
    // connects and the socket has opened. Either flush sends it before any buffered greet or text.
    @Synchronized
    override fun sendVisionSessionState(payload: String): Boolean {
        if (isAwaitingFallbackVoiceState()) {
            pendingVisionStatePayload = payload
            return true
        }
        fallbackTransport?.let { return it.sendVisionSessionState(payload) }
        if (!usingFallback && !directStandardMode && (!rtcConnected || !controlOpened || controlSocket == null)) {
            pendingVisionStatePayload = payload
            return true
        }
        pendingVisionStatePayload = null
        return sendControlJson(payload)
    }

    // A frame is buffered only while the fallback awaits voice_state, keeping the newest one. On
    // the RTC path it is sent directly and returns false without a socket.
    override fun sendVisionFrame(payload: String): Boolean {
        synchronized(this) {
        if (isAwaitingFallbackVoiceState()) {
            pendingVisionFramePayload = payload
            return true
        }
        fallbackTransport?.let { return it.sendVisionFrame(payload) }
        return sendControlJson(payload)
        }
    }

    @Synchronized
    override fun close() {
        // The flag is set before teardown and kept by resetFlags = false, so callbacks arriving
        // after close are ignored.
        closedByClient = true
        teardownInternal(resetFlags = false)
    }

    // The canonical id replaces the context's profile only when it is non-empty, at most 256 UTF-8
    // bytes, and made of letters, digits, '-', '.', '_' or ':'. For example, "user:abc" is used,
    // while "a b" is rejected because of the space and the context is returned unchanged.
    private fun rtcContextFor(context: VoiceSessionContext): VoiceSessionContext {
        val normalized = canonicalProfileId?.trim().orEmpty()
        if (normalized.isEmpty() || normalized.toByteArray(Charsets.UTF_8).size > 256) {
            return context
        }
        if (!normalized.all { ch ->
                ch.isLetterOrDigit() || ch == '-' || ch == '.' || ch == '_' || ch == ':'
            }
        ) {
            return context
        }
        if (normalized == context.profile) {
            return context
        }
        return context.copy(profile = normalized)
    }

    // Used for the first connect and for every slot-drain reconnect. Without a saved context or
    // observer, it returns silently.
    private fun connectControlSocket(rtcBaseUrl: String, resendingContext: Boolean) {
        val baseContext = savedContext ?: return
        val context = rtcContextFor(baseContext)
        val observer = savedObserver ?: return
        controlOpened = false
        Log.d(
            TAG,
            "[OKI_RTC_ANDROID] connectControlSocket url=$rtcBaseUrl resending=$resendingContext profile=${context.profile}",
        )
        // A request that cannot be built ends RTC for the call and moves to the fallback.
        val request = try {
            context.makeRequest(rtcBaseUrl, savedDeviceToken)
        } catch (error: Throwable) {
            Log.w(TAG, "[OKI_RTC_ANDROID] makeRequest failed: ${error.message}")
            triggerFallbackToStandardWebSocket("rtc_url_invalid")
            return
        }
        // Armed before the socket exists, so the whole path from socket open to ICE connection has
        // a single deadline. Later steps restart the countdown.
        armUdpWatchdog()
        controlSocket = controlSocketFactory().newWebSocket(
            request,
            object : WebSocketListener() {
                // Each handler first drops events from a closed client, from a call already on
                // fallback, or from a socket that is no longer current.
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (closedByClient || usingFallback || webSocket != controlSocket) return
                    Log.d(TAG, "[OKI_RTC_ANDROID] controlSocket onOpen")
                    controlOpened = true
                    armUdpWatchdog()
                    // Opening counts as downlink activity, so the stall check starts fresh.
                    lastControlDownlinkNanos = System.nanoTime()
                    drainingReconnect = false
                    slotDrainAwaitingVoiceState = resendingContext
                    // The context's first frame must be the first message. If encoding fails or
                    // OkHttp refuses to queue it, the observer gets a failure and the socket is
                    // cancelled.
                    val firstFrame = runCatching { context.firstFrame() }.getOrElse { error ->
                        observer.onFailure("First frame encode failed: ${error.message}")
                        webSocket.cancel()
                        return
                    }
                    if (!webSocket.send(firstFrame)) {
                        observer.onFailure("Voice context first frame was not queued")
                        webSocket.cancel()
                        return
                    }
                    // After a slot-drain reconnect, the observer is not told about opening again,
                    // since the call never appeared closed.
                    if (!resendingContext) {
                        observer.onOpen()
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (closedByClient || usingFallback || webSocket != controlSocket) return
                    // Every text or binary frame refreshes the stall timestamp before it is
                    // handled; binary frames are decoded as UTF-8 text.
                    lastControlDownlinkNanos = System.nanoTime()
                    handleControlMessage(text, observer)
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    if (closedByClient || usingFallback || webSocket != controlSocket) return
                    lastControlDownlinkNanos = System.nanoTime()
                    handleControlMessage(bytes.utf8(), observer)
                }

                // Before ICE connects, a non-1000 close without quota trouble becomes a fallback.
                // Otherwise RTC is torn down and the observer sees onClosed, clean only for code
                // 1000.
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (closedByClient || usingFallback || drainingReconnect) return
                    if (webSocket != controlSocket) return
                    Log.w(TAG, "[OKI_RTC_ANDROID] controlSocket onClosed code=$code reason=$reason rtcConnected=$rtcConnected")
                    if (!rtcConnected && code != 1000 && !quotaExceeded) {
                        triggerFallbackToStandardWebSocket("rtc_ws_closed_before_rtc")
                        return
                    }
                    teardownControlLocked()
                    observer.onClosed(clean = code == 1000)
                }

                // A 401 or 403 ends the call as a failure without falling back. Other failures
                // fall back if ICE has not connected yet; once connected, the call fails with the
                // HTTP code or the exception's class name.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (closedByClient || usingFallback || drainingReconnect) return
                    if (webSocket != controlSocket) return
                    Log.w(TAG, "[OKI_RTC_ANDROID] controlSocket onFailure code=${response?.code} err=${t.message}")
                    val code = response?.code
                    if (code == 401 || code == 403) {
                        teardownControlLocked()
                        observer.onFailure("HTTP_$code")
                        return
                    }
                    if (!rtcConnected) {
                        triggerFallbackToStandardWebSocket(reason = "")
                    } else {
                        teardownControlLocked()
                        observer.onFailure(if (code != null) "HTTP_$code" else t.javaClass.simpleName)
                    }
                }
            },
        )
    }

    private fun handleControlMessage(rawText: String, observer: VoiceTransportObserver) {
        // Frames that are not JSON objects are ignored.
        val root = runCatching { JSONObject(rawText) }.getOrNull() ?: return
        when (root.optString("type")) {
            "slot_draining" -> {
                // The server's delay defaults to 250 ms and is floored at 50 ms. A value of 10
                // becomes 50.
                val reconnectMs = root.optLong("reconnectAfterMs", 250L).coerceAtLeast(50L)
                scheduleSilentSlotDrainReconnect(reconnectMs)
            }
            "idle_hangup" -> {
                onIdleHangup?.invoke()
            }
            "rtc_ice_candidate" -> {
                // A candidate without an object payload is ignored.
                val ice = root.optJSONObject("candidate") ?: return
                mediaSession?.addRemoteIceCandidate(ice)
            }
            "rtc_answer" -> {
                val sdp = root.optString("")
                // 规范化后再下发，空描述直接忽略
                val normalizedSdp = normalizeSdpForWebRtc(sdp)
                Log.d(TAG, "[OKI_RTC_ANDROID] received rtc_answer sdpBytes=${normalizedSdp.length}")
                if (normalizedSdp.isEmpty()) return
                mediaSession?.applyRemoteAnswer(normalizedSdp) { error ->
                    if (closedByClient || usingFallback) return@applyRemoteAnswer
                    if (error != null) {
                        dispatchOffSignalingThread {
                            triggerFallbackToStandardWebSocket("rtc_answer_failed:${error.message}")
                        }
                    } else if (!rtcConnected) {
                        armUdpWatchdog()
                    }
                }
            }
            "voice_state" -> {
                // After a slot drain, the last selected mode is sent to the new server slot before
                // anything else.
                if (slotDrainAwaitingVoiceState) {
                    slotDrainAwaitingVoiceState = false
                    lastVoiceMode?.let { sendControlJson(enrichSetModePayload(it.payload, preferredVoiceSpeed)) }
                }
                // Negotiation starts only when the server asks for webrtc, and at most once per
                // media session.
                if (root.optString("transport") == "webrtc") {
                    startRtcNegotiationIfNeeded()
                }
                // A missing mode is filled as "system" before the state is passed to the observer.
                if (!root.has("mode")) root.put("mode", "system")
                if (!root.has("engine")) root.put("engine", "")
                // Capabilities are re-sent and the heartbeat restarted on every voice_state,
                // including those after a drain.
                sendControlJson(buildEnrichedClientCapabilities())
                startControlHeartbeat(observer)
                observer.onDownlink(VoiceDownlink.parse(root.toString()) ?: return)
            }
            "asr_final" -> {
                // The type field is rewritten before parsing, so the observer receives it as
                // another downlink kind.
                root.put("type", "")
                observer.onDownlink(VoiceDownlink.parse(root.toString()) ?: return)
            }
            "runtime_capabilities" -> {
                val parsed = VoiceDownlink.parse(rawText)
                if (parsed is VoiceDownlink.RuntimeCapabilities) {
                    // Stored only when parsing yields RuntimeCapabilities; the parsed message is
                    // forwarded either way.
                    _serverCapabilities = parsed.capabilities
                }
                parsed?.let { observer.onDownlink(it) }
            }
            "capacity_redirect" -> {
                val reason = root.optString("reason")
                Log.w(TAG, "[OKI_RTC_ANDROID] capacity_redirect reason=$reason")
                // Reasons that name the legacy or standard channel move without a weak-network
                // hint. A blank reason is logged as capacity_redirect.
                val fallbackToCloud = reason.contains("legacy_channel") ||
                    reason.contains("standard_channel")
                triggerFallbackToStandardWebSocket(reason.ifBlank { "capacity_redirect" }, emitWeakHint = !fallbackToCloud)
            }
            "quota_exceeded" -> {
                // Cancels the watchdog, loss monitor and heartbeat, and mutes the mic. The flag
                // then blocks any later fallback, so the call stays on this socket.
                quotaExceeded = true
                cancelTimers()
                mediaSession?.setMicMuted(true)
                onQuotaExceeded?.invoke()
            }
            "behavior_frame" -> {
                // Body intent is taken from body_intent, bodyIntent, then the interaction object.
                // Without one, no listener is called, but the frame is still forwarded.
                val bodyIntent = extractBodyIntentFromBehaviorFrame(root)
                if (!bodyIntent.isNullOrBlank()) {
                    val callSessionId = savedContext?.callSessionId.orEmpty()
                    // Listeners are matched against the canonical profile id when set, else the
                    // context's profile.
                    val profileId = canonicalProfileId?.trim()?.takeIf { it.isNotEmpty() }
                        ?: savedContext?.profile.orEmpty()
                    val faceClip = extractFaceClipFromBehaviorFrame(root)
                    // The top-level action_id wins; otherwise interaction.actionId, else empty.
                    val actionId = root.optString("action_id").trim().ifEmpty {
                        root.optJSONObject("interaction")?.optString("actionId")?.trim().orEmpty()
                    }
                    runCatching {
                        onBehaviorIntent?.invoke(
                            callSessionId, bodyIntent, faceClip, actionId,
                        )
                    }
                    dispatchBehaviorIntent(
                        profileId = profileId,
                        callSessionId = callSessionId,
                        bodyIntent = bodyIntent,
                        faceClip = faceClip,
                        actionId = actionId,
                    )
                }
                observer.onDownlink(VoiceDownlink.parse(rawText) ?: return)
            }
            "reply_text" -> {
                val turnId = root.optInt("turnId", 0)
                val outboundText = root.optString("text").trim()
                // Only non-blank text starts a turn. A turnId of 0 keeps the previous active turn,
                // and playback is resumed in case an earlier interrupt flushed it.
                if (outboundText.isNotBlank()) {
                    if (turnId > 0) activeServerTurnId = turnId
                    mediaSession?.resumePlaybackAudio()
                    // The speaking callback and the start time are set once per turn, not on every
                    // reply_text.
                    if (!rtcSpeaking) {
                        rtcSpeaking = true
                        turnPlaybackStartedAtMs = System.currentTimeMillis()
                        onRtcSpeakingStateChanged?.invoke(true, activeServerTurnId)
                    }
                }
                VoiceDownlink.parse(rawText)?.let { observer.onDownlink(it) }
                val expression = root.optJSONObject("sentenceExpression")
                // The expression is read from semantic, then expression, then face_semantic. A
                // non-blank value is forwarded as an extra behavior_frame with confidence 0.85.
                val semantic = expression?.optString("semantic")?.trim().orEmpty()
                    .ifBlank {
                        expression?.optString("expression")?.trim().orEmpty()
                    }
                    .ifBlank {
                        expression?.optString("face_semantic")?.trim().orEmpty()
                    }
                if (semantic.isNotBlank()) {
                    val legacyFrame = JSONObject()
                        .put("type", "behavior_frame")
                        .put("schema", "oki.expression_intent.v2")
                        .put("expression", semantic)
                        .put("face_semantic", semantic)
                        .put("confidence", 0.85)
                    observer.onDownlink(VoiceDownlink.parse(legacyFrame.toString()) ?: return)
                }
            }
            // interrupt_ack 直接吞掉，不做解析
            "interrupt_ack" -> Unit
            "reply_audio_complete" -> {
                // The turn comes from turnId, else turn, else -1. For example, {"turn":7} yields
                // 7.
                val turnId = root.optInt("turnId", root.optInt("turn", -1))
                val wasSpeaking = rtcSpeaking
                activeServerTurnId = 0
                turnPlaybackStartedAtMs = 0L
                rtcSpeaking = false
                onRtcSpeakingStateChanged?.invoke(false, turnId)
                // When a turn was speaking, the completion is reported only through
                // onRtcSpeakingStateChanged and not passed to the observer.
                if (wasSpeaking) return
                // A turn field is added from turnId so the parsed downlink carries the turn under
                // both names.
                if (!root.has("turn") && root.has("turnId")) {
                    root.put("turn", turnId)
                }
                observer.onDownlink(VoiceDownlink.parse(root.toString()) ?: return)
            }
            "stop_audio" -> {
                // Playback is flushed and turn state cleared without calling
                // onRtcSpeakingStateChanged.
                mediaSession?.flushPlaybackAudio()
                activeServerTurnId = 0
                turnPlaybackStartedAtMs = 0L
                rtcSpeaking = false
                if (!root.has("turn") && root.has("turnId")) {
                    root.put("turn", root.optInt("turnId", -1))
                }
                observer.onDownlink(VoiceDownlink.parse(root.toString()) ?: return)
            }
            "oki.expression_intent.v2" -> {
                // The nested intent object is used when present; otherwise the whole message is
                // copied as a behavior_frame, with the schema set only if missing.
                val intent = root.optJSONObject("intent") ?: root
                val legacyFrame = JSONObject(intent.toString())
                    .put("type", "behavior_frame")
                if (!legacyFrame.has("schema")) {
                    legacyFrame.put("schema", "oki.expression_intent.v2")
                }
                observer.onDownlink(VoiceDownlink.parse(legacyFrame.toString()) ?: return)
            }
            else -> {
                // Any other type is passed on as parsed; unparseable messages are dropped.
                observer.onDownlink(VoiceDownlink.parse(rawText) ?: return)
            }
        }
    }

    @Synchronized
    private fun startRtcNegotiationIfNeeded() {
        // A session that already exists makes this a no-op, so repeated voice_state messages do
        // not renegotiate.
        if (mediaSession != null || usingFallback || closedByClient || quotaExceeded) return
        val factory = mediaSessionFactory
        if (factory == null) {
            triggerFallbackToStandardWebSocket("missing_webrtc_media_engine")
            return
        }
        // A factory that throws or returns null leads to fallback, like a missing factory.
        val session = runCatching { factory() }.getOrNull() ?: run {
            triggerFallbackToStandardWebSocket("webrtc_init_failed")
            return
        }
        mediaSession = session
        // Mute state chosen before the session existed is applied now; quota forces the mic mute.
        if (micMuted || quotaExceeded) session.setMicMuted(true)
        if (outputMuted) session.setOutputMuted(true)
        rtcConnected = false
        highLossStreak = 0

        session.onIceCandidate = onIceCandidate@{ candidate ->
            if (closedByClient || usingFallback || mediaSession !== session) return@onIceCandidate
            val outbound = JSONObject()
                .put("type", "rtc_ice_candidate")
                .put("candidate", candidate)
            sendControlJson(outbound.toString())
        }
        session.onConnected = onConnected@{
            if (closedByClient || usingFallback || mediaSession !== session) return@onConnected
            Log.d(TAG, "[OKI_RTC_ANDROID] mediaSession onConnected!")
            // Buffers are taken and cleared under the lock, then sent outside it, so requests
            // arriving meanwhile go straight to the socket. Vision state is sent first, then greet
            // and text in queue order.
            val (bufferedVisionState, bufferedItems) = synchronized(this) {
                rtcConnected = true
                val visionState = pendingVisionStatePayload
                pendingVisionStatePayload = null
                val items = pendingPreConnectQueue.toList()
                pendingPreConnectQueue.clear()
                visionState to items
            }
            // ICE is up, so the connect watchdog is cancelled and loss monitoring takes over.
            udpWatchdogFuture?.cancel(false)
            udpWatchdogFuture = null
            startPacketLossMonitor()
            if (bufferedVisionState != null) {
                Log.d(TAG, "[OKI_RTC_ANDROID] flushing buffered vision_session_state after ICE connected")
                sendControlJson(bufferedVisionState)
            }
            for ((kind, payload) in bufferedItems) {
                when (kind) {
                    "greet" -> {
                        Log.d(TAG, "[OKI_RTC_ANDROID] flushing buffered greet after ICE connected")
                        sendControlJson(payload)
                    }
                    "text" -> {
                        Log.d(TAG, "[OKI_RTC_ANDROID] flushing buffered text after ICE connected")
                        // Text was queued raw and is wrapped here; greet was queued already
                        // encoded.
                        sendControlJson(VoiceUplink.text(payload))
                    }
                }
            }
        }
        session.onDisconnectedOrFailed = onDisconnectedOrFailed@{
            // Drops during a drain or after quota are expected and ignored. Loss after connection
            // ends the call as RTC_ICE_DISCONNECTED; failure before connection falls back.
            if (closedByClient || usingFallback || quotaExceeded || drainingReconnect) return@onDisconnectedOrFailed
            if (mediaSession !== session) return@onDisconnectedOrFailed
            dispatchOffSignalingThread {
                if (rtcConnected) {
                    teardownControlLocked()
                    savedObserver?.onFailure("RTC_ICE_DISCONNECTED")
                } else {
                    triggerFallbackToStandardWebSocket("webrtc_ice_failed")
                }
            }
        }
        // The countdown restarts when negotiation begins, giving ICE the full timeout.
        armUdpWatchdog()
        session.createAudioOffer { result ->
            val sdp = result.getOrNull()
            // The offer is sent only if the call is still on RTC and this session is current. An
            // offer error moves to the fallback on the scheduler thread.
            if (result.isSuccess && !closedByClient && !usingFallback && mediaSession === session) {
                val offer = JSONObject()
                    .put("type", "rtc_offer")
                    .put("", sdp)
                sendControlJson(offer.toString())
            }
            val error = result.exceptionOrNull()
            if (error != null) {
                dispatchOffSignalingThread {
                    triggerFallbackToStandardWebSocket("rtc_offer_failed:${error.message}")
                }
            }
        }
    }

    // Each call cancels the previous countdown, so only the latest arming counts. With the default
    // 3,000 ms, the call falls back if ICE is not connected 3 s after the last re-arm, unless it
    // has closed, already fallen back or hit quota.
    private fun armUdpWatchdog() {
        udpWatchdogFuture?.cancel(false)
        udpWatchdogFuture = ensureScheduler().schedule(
            {
                if (closedByClient || usingFallback || rtcConnected || quotaExceeded) return@schedule
                triggerFallbackToStandardWebSocket("udp_connect_timeout")
            },
            udpConnectTimeoutMs.coerceAtLeast(50L),
            TimeUnit.MILLISECONDS,
        )
    }

    // Samples every packetLossSampleIntervalMs. A ratio above the threshold twice in a row falls
    // back, and any lower sample resets the streak. With 0.45: 0.5, 0.3, 0.6, 0.7 triggers on the
    // fourth sample. A non-positive interval makes scheduleAtFixedRate throw.
    private fun startPacketLossMonitor() {
        lossMonitorFuture?.cancel(false)
        lossMonitorFuture = ensureScheduler().scheduleAtFixedRate(
            {
                val session = mediaSession ?: return@scheduleAtFixedRate
                if (closedByClient || usingFallback || !rtcConnected || quotaExceeded) return@scheduleAtFixedRate
                session.currentPacketLossRatio { ratio ->
                    if (closedByClient || usingFallback || quotaExceeded || mediaSession !== session) return@currentPacketLossRatio
                    if (ratio > packetLossThreshold) {
                        highLossStreak += 1
                        if (highLossStreak >= 2) {
                            triggerFallbackToStandardWebSocket("packet_loss_exceeded")
                        }
                    } else {
                        highLossStreak = 0
                    }
                }
            },
            packetLossSampleIntervalMs,
            packetLossSampleIntervalMs,
            TimeUnit.MILLISECONDS,
        )
    }

    @Synchronized
    private fun scheduleSilentSlotDrainReconnect(delayMs: Long) {
        if (closedByClient || usingFallback || quotaExceeded) return
        // Nothing happens when the RTC URL cannot be resolved; the server's drain then proceeds
        // without a reconnect.
        val rtcUrl = resolveRtcWebSocketUrl(savedBaseUrl, rtcEndpointOverride) ?: return
        // Setting the flag before closing makes the old socket's close and the session's ICE loss
        // be ignored. cancelTimers also stops the heartbeat and any earlier pending drain, so only
        // the latest drain reconnects.
        drainingReconnect = true
        cancelTimers()
        mediaSession?.close()
        mediaSession = null
        rtcConnected = false
        controlSocket?.close(1000, "slot_draining")
        controlSocket = null

        // The reconnect reuses the saved context with resendingContext so that the observer sees
        // no second onOpen, and the last mode is re-sent after the next voice_state.
        drainReconnectFuture = ensureScheduler().schedule(
            {
                synchronized(this) {
                    if (closedByClient || usingFallback) return@synchronized
                    connectControlSocket(rtcUrl, resendingContext = true)
                }
            },
            delayMs,
            TimeUnit.MILLISECONDS,
        )
    }

    @Synchronized
    private fun teardownControlLocked() {
        cancelTimers()
        val wasRtcSpeaking = rtcSpeaking
        rtcSpeaking = false
        mediaSession?.close()
        mediaSession = null
        rtcConnected = false
        activeServerTurnId = 0
        turnPlaybackStartedAtMs = 0L
        slotDrainAwaitingVoiceState = false
        controlSocket?.close(1000, "rtc_control_teardown")
        controlSocket = null
        if (wasRtcSpeaking) {
            onRtcSpeakingStateChanged?.invoke(false, 0)
        }
    }

    @Synchronized
    private fun triggerFallbackToStandardWebSocket(reason: String, emitWeakHint: Boolean = true) {
        // These guards make the switch happen at most once per connect and never after close or
        // quota.
        if (closedByClient || usingFallback || quotaExceeded) return
        Log.w(TAG, "[OKI_RTC_ANDROID] triggerFallback reason=$reason emitWeakHint=$emitWeakHint rtcConnected=$rtcConnected")
        usingFallback = true
        _serverCapabilities = emptySet()
        cancelTimers()
        mediaSession?.close()
        mediaSession = null
        rtcConnected = false
        val wasRtcSpeaking = rtcSpeaking
        rtcSpeaking = false
        activeServerTurnId = 0
        turnPlaybackStartedAtMs = 0L
        slotDrainAwaitingVoiceState = false
        // The close reason is the fallback reason cut to 120 characters.
        controlSocket?.close(1000, reason.take(120))
        controlSocket = null
        if (wasRtcSpeaking) {
            onRtcSpeakingStateChanged?.invoke(false, 0)
        }
        // The fallback is started before onLegacyAudioFallback runs, so that listener already sees
        // the new transport in place.
        startFallbackTransport(emitWeakHint)
        onLegacyAudioFallback?.invoke()
    }

    // Ticks every heartbeatIntervalMs, floored at 25 ms. If no control frame arrived for more than
    // downlinkStallTimeoutMs, RTC is torn down and the observer told it stalled; otherwise a ping
    // is sent. With 3,000 and 9,000 ms, a tick finding 9.5 s of silence stalls, while 9.0 s does
    // not.
    private fun startControlHeartbeat(observer: VoiceTransportObserver) {
        heartbeatFuture?.cancel(false)
        lastControlDownlinkNanos = System.nanoTime()
        heartbeatFuture = ensureScheduler().scheduleAtFixedRate(
            {
                if (closedByClient || usingFallback || drainingReconnect || quotaExceeded) return@scheduleAtFixedRate
                val elapsedNanos = System.nanoTime() - lastControlDownlinkNanos
                if (elapsedNanos > downlinkStallTimeoutMs * 1_000_000L) {
                    teardownControlLocked()
                    observer.onStalled()
                    return@scheduleAtFixedRate
                }
                sendControlJson(VoiceUplink.ping())
            },
            heartbeatIntervalMs.coerceAtLeast(25L),
            heartbeatIntervalMs.coerceAtLeast(25L),
            TimeUnit.MILLISECONDS,
        )
    }

    // Both a rejected submission, for example after the scheduler was shut down, and an exception
    // from the action are swallowed.
    private fun dispatchOffSignalingThread(action: () -> Unit) {
        runCatching { ensureScheduler().execute { runCatching { action() } } }
    }

    // Each call builds a new fallback transport and resets its replay flags. The context gets the
    // same profile rewrite as the RTC path.
    private fun startFallbackTransport(emitWeakHint: Boolean) {
        val context = savedContext ?: return
        val observer = savedObserver ?: return
        val cloudContext = rtcContextFor(context)
        val transport = fallbackFactory()
        fallbackTransport = transport
        fallbackReplayedAfterVoiceState = false
        fallbackVoiceModeRetrySent = false
        transport.connect(
            savedBaseUrl,
            savedDeviceToken,
            cloudContext,
            savedAdvertisedCapabilities,
            savedInteractionV2,
            object : VoiceTransportObserver {
                override fun onOpen() {
                    // After a mid-call switch, the observer already saw onOpen from the control
                    // socket, so the fallback's open is not repeated.
                    if (directStandardMode || !controlOpened) observer.onOpen()
                }

                override fun onDownlink(message: VoiceDownlink) {
                    if (message is VoiceDownlink.RuntimeCapabilities) {
                        _serverCapabilities = message.capabilities
                    }
                    // The first VoiceState of a mid-call fallback replays, in order: mode, queued
                    // greet and text, vision state, vision frame, then voice-message begin.
                    if (!directStandardMode && !fallbackReplayedAfterVoiceState && message is VoiceDownlink.VoiceState) {
                        fallbackReplayedAfterVoiceState = true
                        lastVoiceMode?.let { selected ->
                            val replayVoiceMatches = selected.voice.isNullOrBlank() || selected.voice == message.voice
                            if (selected.mode != message.mode || !replayVoiceMatches) {
                                transport.sendMode(selected)
                            }
                        }
                        // 补发滞留的 greet 与 text 消息
                        val bufferedItems = synchronized(this@WebRtcDualTrackTransport) {
                            pendingPreConnectQueue.toList().also { pendingPreConnectQueue.clear() }
                        }
                        for ((kind, payload) in bufferedItems) {
                            when (kind) {
                                "greet" -> {
                                    Log.d(TAG, "[OKI_RTC_ANDROID] replaying buffered greet on fallback voice_state")
                                    transport.sendGreet()
                                }
                                "text" -> {
                                    Log.d(TAG, "[OKI_RTC_ANDROID] replaying buffered text on fallback voice_state")
                                    transport.sendText(payload)
                                }
                            }
                        }
                        pendingVisionStatePayload?.let { bufferedVisionState ->
                            pendingVisionStatePayload = null
                            transport.sendVisionSessionState(bufferedVisionState)
                        }
                        pendingVisionFramePayload?.let { bufferedVisionFrame ->
                            pendingVisionFramePayload = null
                            transport.sendVisionFrame(bufferedVisionFrame)
                        }
                        if (pendingVoiceMessageBegin) {
                            pendingVoiceMessageBegin = false
                            transport.sendVoiceMessageBegin()
                        }
                    }
                    // At most once per fallback start, the last mode is retried as a minimal
                    // set_mode with only mode and trimmed voice. If that raw send is accepted, the
                    // error is not forwarded to the observer.
                    if (!directStandardMode && !fallbackVoiceModeRetrySent && message is VoiceDownlink.ServerError) {
                        val details = message.message
                        if (details.contains("")) {
                            val selected = lastVoiceMode
                            if (selected != null) {
                                fallbackVoiceModeRetrySent = true
                                val minimalPayload = JSONObject()
                                    .put("type", "set_mode")
                                    .put("mode", selected.mode)
                                    .apply {
                                        val voice = selected.voice?.trim().orEmpty()
                                        if (voice.isNotEmpty()) put("voice", voice)
                                    }
                                    .toString()
                                if (transport.sendRawControl(minimalPayload)) {
                                    Log.w(TAG, "[OKI_RTC_ANDROID] retrying set_mode with minimal payload mode=${selected.mode} voice=${selected.voice}")
                                    return
                                }
                            }
                        }
                    }
                    // Every other message, including the replay-triggering VoiceState, reaches the
                    // observer.
                    observer.onDownlink(message)
                }

                override fun onClosed(clean: Boolean) {
                    observer.onClosed(clean)
                }

                override fun onFailure(message: String) {
                    observer.onFailure(message)
                }

                override fun onStalled() {
                    observer.onStalled()
                }
            },
        )
        // The hint fires after the fallback's connect call returns, not after it opens.
        if (emitWeakHint) {
            onWeakNetworkFallback?.invoke()
        }
    }

    // Returns false when there is no control socket or OkHttp refuses the message; nothing is
    // buffered here.
    private fun sendControlJson(payload: String): Boolean = controlSocket?.send(payload) == true

    // Created lazily on one daemon thread and recreated after teardownInternal shuts it down. All
    // timers and off-thread dispatch share this single thread, so their tasks run one at a time.
    private fun ensureScheduler(): ScheduledExecutorService {
        return scheduler ?: Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, SCHEDULER_THREAD_NAME).apply { isDaemon = true }
        }.also { scheduler = it }
    }

    // cancel(false) lets a task already running finish; its own flag checks stop any further
    // effect.
    private fun cancelTimers() {
        udpWatchdogFuture?.cancel(false)
        udpWatchdogFuture = null
        lossMonitorFuture?.cancel(false)
        lossMonitorFuture = null
        drainReconnectFuture?.cancel(false)
        drainReconnectFuture = null
        heartbeatFuture?.cancel(false)
        heartbeatFuture = null
    }

    // shutdownNow drops queued tasks, so no timer from an earlier call can fire after reconnect.
    // With resetFlags false, as on close, closedByClient and the other flags keep their values.
    private fun teardownInternal(resetFlags: Boolean) {
        cancelTimers()
        scheduler?.shutdownNow()
        scheduler = null
        mediaSession?.close()
        mediaSession = null
        controlSocket?.close(1000, null)
        controlSocket = null
        fallbackTransport?.close()
        fallbackTransport = null
        if (!resetFlags) return
        _serverCapabilities = emptySet()
        pendingVisionStatePayload = null
        pendingVisionFramePayload = null
        pendingVoiceMessageBegin = false
        pendingPreConnectQueue.clear()
        usingFallback = false
        directStandardMode = false
        controlOpened = false
        rtcConnected = false
        quotaExceeded = false
        micMuted = false
        outputMuted = false
        closedByClient = false
        drainingReconnect = false
        slotDrainAwaitingVoiceState = false
        fallbackReplayedAfterVoiceState = false
        fallbackVoiceModeRetrySent = false
        rtcSpeaking = false
        activeServerTurnId = 0
        turnPlaybackStartedAtMs = 0L
        lastTouchActivitySentAtMs = 0L
        lastControlDownlinkNanos = 0L
        highLossStreak = 0
    }

    companion object {

        /**
         * Shared by all instances. The copy-on-write list lets dispatch iterate while listeners
         * register or unregister.
         */
        private val behaviorListeners = CopyOnWriteArrayList<BehaviorListenerEntry>()
        /**
         * Keyed by trimmed profile id and shared across instances; only speeds from 0.75 to 1.5
         * are stored.
         */
        private val profileVoiceSpeedCache: ConcurrentHashMap<String, Double> = ConcurrentHashMap()

        /** 按 profileId 注册 behavior_intent 监听；profileId 为空表示接收全部。 */
        internal fun registerBehaviorIntentListener(
            profileId: String,
            listener: (sessionId: String, bodyIntent: String, faceClip: String?, actionId: String) -> Unit,
        ): String {
            // The random token is the only handle for unregistering; the profile is stored
            // trimmed, and an empty one matches every profile.
            val token = UUID.randomUUID().toString()
            behaviorListeners.add(
                BehaviorListenerEntry(
                    token = token,
                    profileId = profileId.trim(),
                    callback = listener,
                ),
            )
            return token
        }

        internal fun unregisterBehaviorIntentListener(token: String) {
            // An unknown token removes nothing.
            behaviorListeners.removeIf { it.token == token }
        }

        internal fun cacheProfileVoiceSpeed(profileId: String, speed: Double) {
            val normalized = profileId.trim()
            // Non-finite speeds, speeds outside 0.75 to 1.5 inclusive, and blank profile ids are
            // ignored. 1.6 leaves the cache unchanged, while 1.5 is stored.
            if (normalized.isEmpty() || !speed.isFinite() || speed !in 0.75..1.5) return
            profileVoiceSpeedCache[normalized] = speed
        }

        internal fun cachedProfileVoiceSpeed(profileId: String?): Double? {
            val normalized = profileId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return profileVoiceSpeedCache[normalized]
        }

        private const val TAG = "OKI_VOICE"
        private const val SCHEDULER_THREAD_NAME = ""

        internal fun isInstantResponseRuntimeAllowed(
            userToggleEnabled: Boolean,
            cloneVoiceEnabled: Boolean,
            tier: AndroidCompanionQuotaTier,
        ): Boolean {
            // All three must hold: the user toggle on, clone voice off, and the SVIP tier.
            return userToggleEnabled && !cloneVoiceEnabled && tier == AndroidCompanionQuotaTier.SVIP
        }

        internal fun buildAudioSourceConstraintPairs(
            hardwareAecSupported: Boolean,
            hardwareNsSupported: Boolean,
        ): List<Pair<String, String>> = if (hardwareAecSupported) listOf(
            "googEchoCancellation" to "false",
            "googAutoGainControl" to "false",
            "googNoiseSuppression" to if (hardwareNsSupported) "false" else "true",
            "googHighpassFilter" to "false",
            "googTypingNoiseDetection" to "false",
        ) else listOf(
            "googEchoCancellation" to "true",
            "googAutoGainControl" to "true",
            "googNoiseSuppression" to if (hardwareNsSupported) "false" else "true",
            "googHighpassFilter" to "true",
            "googTypingNoiseDetection" to "true",
        )

        /**
         * 在 SDP 中为 Opus 写入 maxaveragebitrate / useinbandfec 等参数。
         */
        internal fun injectOpusHighQualityFmtp(sdp: String): String {
            if (sdp.isBlank()) return sdp
            // The original line separator is kept, so CRLF input stays CRLF.
            val lineSep = if (sdp.contains("\r\n")) "\r\n" else "\n"
            val lines = sdp.split(lineSep).toMutableList()
            var opusPt: String? = null
            for (line in lines) {
                // The first opus/48000 rtpmap line, matched case-insensitively, gives the payload
                // type. SDP without Opus is returned unchanged.
                val rtpmap = Regex("^a=rtpmap:(\\d+)\\s+opus/48000", RegexOption.IGNORE_CASE).find(line)
                if (rtpmap != null) {
                    opusPt = rtpmap.groupValues[1]
                    break
                }
            }
            opusPt ?: return sdp
            // These values overwrite existing ones of the same name; other parameters keep their
            // order before the added keys.
            val targetParams = linkedMapOf(
                "maxaveragebitrate" to "64000",
                "maxplaybackrate" to "48000",
                "useinbandfec" to "1",
                "stereo" to "0",
            )
            val fmtpPrefix = "" + opusPt + " "
            val fmtpIdx = lines.indexOfFirst { it.startsWith(fmtpPrefix) }
            if (fmtpIdx >= 0) {
                val params = lines[fmtpIdx].removePrefix(fmtpPrefix)
                    .split(*charArrayOf())
                    .mapNotNull { part ->
                        val trimmed = part.trim()
                        if (trimmed.isEmpty()) return@mapNotNull null
                        val eq = trimmed.indexOf('=')
                        // A parameter without '=' is kept as a bare key and written back without a
                        // value.
                        if (eq <= 0) trimmed to ""
                        else trimmed.substring(0, eq).trim() to trimmed.substring(eq + 1).trim()
                    }
                    .toMap(linkedMapOf())
                targetParams.forEach { (key, value) -> params[key] = value }
                val paramStr = params.entries.joinToString(";") { (key, value) ->
                    if (value.isEmpty()) key else "$key=$value"
                }
                lines[fmtpIdx] = fmtpPrefix + paramStr
            } else {
                val rtpmapIdx = lines.indexOfFirst { it.startsWith("a=rtpmap:$opusPt ") }
                // If the rtpmap line with the payload type followed by a space is not found, the
                // SDP is returned unchanged.
                if (rtpmapIdx < 0) return sdp
                val paramStr = targetParams.entries.joinToString(";") { (key, value) -> "$key=$value" }
                lines.add(rtpmapIdx + 1, fmtpPrefix + paramStr)
            }
            return lines.joinToString(lineSep)
        }

        /** 从 persona 中截取剧场提示段。 */
        internal fun extractTheaterRoleplayPrompt(persona: String?): String? {
            // A blank persona yields null.
            val personaText = persona?.trim().orEmpty()
            if (personaText.isEmpty()) return null
            val markers = listOf(
                "",
                "",
                "",
                "",
            )
            // Markers are tried in list order, and the first one found wins even if another
            // appears earlier in the text. The result runs from that marker to the end, trimmed.
            for (marker in markers) {
                val idx = personaText.indexOf(marker)
                if (idx >= 0) {
                    return personaText.substring(idx).trim().takeIf { it.isNotEmpty() }
                }
            }
            return null
        }

        /** 非空时写入 theater_roleplay_prompt。 */
        internal fun enrichClientCapabilitiesPayload(basePayload: String, theaterRoleplayPrompt: String?): String {
            // A base payload that is not a JSON object is returned as given.
            val root = runCatching { JSONObject(basePayload) }.getOrNull() ?: return basePayload
            val prompt = theaterRoleplayPrompt?.trim().orEmpty()
            if (prompt.isNotEmpty()) {
                root.put("theater_roleplay_prompt", prompt)
            }
            return root.toString()
        }

        internal fun enrichSetModePayload(basePayload: String, voiceSpeed: Double?): String {
            // Speeds that are null, non-finite or outside 0.75 to 1.5 leave the payload unchanged.
            if (voiceSpeed == null || !voiceSpeed.isFinite() || voiceSpeed !in 0.75..1.5) return basePayload
            val root = runCatching { JSONObject(basePayload) }.getOrNull() ?: return basePayload
            // Rounds to two decimals with half-to-even ties: 1.234 becomes 1.23, and 1.125 gives
            // 112.5, which rounds to 112 and so 1.12. The same value is written under both speed
            // keys.
            val normalizedSpeed = Math.rint(voiceSpeed * 100.0) / 100.0
            root.put("speed", normalizedSpeed)
            root.put("voice_speed", normalizedSpeed)
            return root.toString()
        }

        internal fun extractBodyIntentFromBehaviorFrame(json: JSONObject): String? {
            // Lookup order is body_intent, bodyIntent, then interaction.bodyIntent and
            // interaction.body_intent. Blank values count as missing.
            val primary = json.optString("body_intent").trim()
                .ifEmpty { json.optString("bodyIntent").trim() }
                .takeIf { it.isNotEmpty() }
            if (primary != null) return primary
            val nested = json.optJSONObject("interaction") ?: return null
            val secondary = nested.optString("bodyIntent").trim()
                .ifEmpty { nested.optString("body_intent").trim() }
                .takeIf { it.isNotEmpty() }
            return secondary
        }

        /**
         * 读取 face_clip / faceClip，缺省时取 interaction 中的 faceIntent / face_intent。
         */
        internal fun extractFaceClipFromBehaviorFrame(json: JSONObject): String? {
            json.optString("face_clip").trim().takeIf { it.isNotEmpty() }?.let { return it }
            json.optString("faceClip").trim().takeIf { it.isNotEmpty() }?.let { return it }
            val nested = json.optJSONObject("interaction") ?: return null
            nested.optString("faceIntent").trim().takeIf { it.isNotEmpty() }?.let { return it }
            nested.optString("face_intent").trim().takeIf { it.isNotEmpty() }?.let { return it }
            return null
        }

        private fun dispatchBehaviorIntent(
            profileId: String,
            callSessionId: String,
            bodyIntent: String,
            faceClip: String?,
            actionId: String,
        ) {
            // A listener with an empty profile, or a frame with an empty profile, matches every
            // entry. An exception in one listener does not stop the others.
            behaviorListeners.forEach { entry ->
                if (entry.profileId.isEmpty() || profileId.isEmpty() || entry.profileId == profileId) {
                    runCatching {
                        entry.callback(callSessionId, bodyIntent, faceClip, actionId)
                    }
                }
            }
        }

        private fun contextRequiresLegacyChannel(context: VoiceSessionContext): Boolean {
            // A first frame that cannot be parsed as JSON counts as not needing the legacy
            // channel.
            val root = runCatching { JSONObject(context.firstFrame()) }.getOrNull() ?: return false
            return root.optString("voice_mode") == "clone" || root.optString("mode") == "clone"
        }

        /** 空内容返回空串，否则以 \r\n 结尾。 */
        internal fun normalizeSdpForWebRtc(raw: String): String {
            if (raw.isBlank()) return ""
            val lines = raw.replace("\r\n", "\n").replace("\r", "\n")
                .split(*charArrayOf())
                .let { lst ->
                    val last = lst.indexOfLast { it.isNotBlank() }
                    // Trailing blank lines after the last non-blank one are dropped, and all-blank
                    // input yields an empty string.
                    if (last < 0) emptyList() else lst.take(last + 1)
                }
            if (lines.isEmpty()) return ""
            return lines.joinToString("\r\n", prefix = "", postfix = "\r\n")
        }

        fun resolveRtcWebSocketUrl(baseUrl: String, overrideUrl: String? = null): String? {
            // A non-blank explicit override wins, then a non-blank environment value. Only after
            // both is the URL derived from the base.
            val overrideValue = overrideUrl?.trim()?.takeIf { it.isNotEmpty() }
            if (overrideValue != null) return overrideValue
            val envOverrideValue = runCatching {
                System.getenv("")?.trim()
            }.getOrNull()?.takeIf { it.isNotEmpty() }
            if (envOverrideValue != null) return envOverrideValue
            val normalizedBase = when {
                baseUrl.startsWith("") -> "https://${baseUrl.removePrefix("")}"
                baseUrl.startsWith("") -> "http://${baseUrl.removePrefix("")}"
                else -> baseUrl
            }
            // An unparseable base yields null, which makes connect use the standard transport for
            // the whole call.
            val parsed = normalizedBase.toHttpUrlOrNull() ?: return null
            val host = if (parsed.host == "voice.vendor.example") "api.vendor.example" else parsed.host
            val rtcUrl = parsed.newBuilder()
                .host(host)
                .encodedPath("")
                .build()
                .toString()
            return when {
                rtcUrl.startsWith("https://") -> "" + rtcUrl.removePrefix("https://")
                rtcUrl.startsWith("http://") -> "" + rtcUrl.removePrefix("http://")
                else -> rtcUrl
            }
        }

        /**
         * One registered behavior listener: its removal token, trimmed profile filter and
         * callback.
         */
        private data class BehaviorListenerEntry(
            val token: String,
            val profileId: String,
            val callback: (String, String, String?, String) -> Unit,
        )
    }

    // A request held before ICE or the fallback's voice_state. Greet entries store an encoded
    // payload, and text entries store the raw text.
    private data class PendingPreConnectItem(
        val kind: String,
        val value: String,
    )
}
