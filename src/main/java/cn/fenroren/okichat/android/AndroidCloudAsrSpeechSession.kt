/*
 * Runs a dictation session: it captures microphone audio, streams it over a voice WebSocket and
 * reports partial and committed transcript text through callbacks. start opens capture first, then
 * fetches a device token and connects. The server's first VoiceState triggers a message begin, and
 * VoiceMessageReady flushes buffered PCM and marks the uplink live. Public calls and transport
 * callbacks run on the main looper, while the mic callback shares pendingPcm and transportReady
 * with it under audioLock and uplinkLock. A connection epoch drops callbacks from replaced
 * transports, and one forced token refresh is allowed before readiness.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.UUID

/**
 * transportFactory is called on every connect attempt, so a reconnection after a token refresh
 * always gets a fresh transport object.
 */
internal class AndroidCloudAsrSpeechSession(
    context: Context,
    private val profile: AndroidChatProfile,
    private val role: AndroidRoleOption,
    private val tokenProvider: DeviceTokenProvider,
    private val deviceName: String,
    private val onPartial: (String) -> Unit,
    private val onSegmentCommit: (String) -> Unit,
    private val onStatus: (String?) -> Unit,
    private val onActiveChanged: (Boolean) -> Unit,
    private val onSessionInvalidated: () -> Unit = {},
    private val transportFactory: () -> VoiceWebSocketTransport = { VoiceWebSocketTransport() },
    private val baseUrl: String = "wss://voice.example/ws",
) : AndroidCloudAsrControlling {
    private val applicationContext = context.applicationContext ?: context
    private val mainHandler = Handler(Looper.getMainLooper())
    // Fixed for the session's lifetime and passed to every freeze call, so a reconnect reuses the
    // same call session id.
    private val callSessionId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
    // Where both locks are held together, uplinkLock is always taken first and audioLock inside
    // it; receiveMicFrame releases audioLock before taking uplinkLock, which keeps that order.
    private val audioLock = Any()
    private val uplinkLock = Any()
    private val pendingPcm = ArrayDeque<ByteArray>()

    private var transport: VoiceWebSocketTransport? = null
    private var audio: VoiceDuplexAudioEngine? = null
    private var activeToken: String? = null
    private var latestPartial: String = ""
    // Incremented by disposeTransport; each observer captures the value at connect time, and
    // isCurrent compares against it.
    private var connectionEpoch: Long = 0
    // Set once and never cleared, so a session gets at most one forced-refresh reconnect.
    private var didRefreshToken = false
    private var didRequestBegin = false
    private var started = false
    private var stopped = false
    private var destroyed = false

    // Read by receiveMicFrame, which the capture engine invokes and which can run off the main
    // looper.
    @Volatile
    private var transportReady = false

    @Volatile
    private var captureAccepting = false

    // Capture starts before the token request, so audio spoken while connecting is queued rather
    // than lost. The 12 s timeout is cancelled only when VoiceMessageReady is accepted.
    override fun start() = runOnMain {
        if (started || stopped || destroyed) return@runOnMain
        started = true
        val capture = VoiceDuplexAudioEngine(applicationContext, ::receiveMicFrame)
        val ready = runCatching {
            capture.start()
            // Dictation only captures audio; local playback stays muted.
            capture.setOutputMuted(true)
            audio = capture
            captureAccepting = true
        }
        // fail sets stopped, so any later start call returns early at the guard above.
        if (ready.isFailure) {
            capture.stop()
            fail("麦克风启动失败，可直接输入文字")
            return@runOnMain
        }
        onActiveChanged(true)
        onStatus("正在连接语音识别…")
        requestToken(forceRefresh = false, rejectedToken = null)
        mainHandler.postDelayed(startTimeout, CONNECT_TIMEOUT_MILLIS)
    }

    override fun resetSegment() = runOnMain {
        if (!started || stopped || destroyed) return@runOnMain
        resetSegmentInternal()
    }

    override fun stop(status: String?) = runOnMain {
        if (stopped || destroyed) return@runOnMain
        finishWithStatus(status)
    }

    // destroyed is set first; finishWithStatus does not check it, so teardown still runs and
    // reports a null status.
    override fun destroy() = runOnMain {
        if (destroyed) return@runOnMain
        destroyed = true
        if (!stopped) finishWithStatus(null)
    }

    // shouldRestart has three outcomes: null when the uplink was not ready (only local state is
    // cleared), true when cancel and a new begin went out (a fresh timeout waits for the next
    // ready), and false when the begin could not be sent. didRequestBegin stays true, so the next
    // VoiceMessageReady is accepted.
    private fun resetSegmentInternal() {
        latestPartial = ""
        mainHandler.removeCallbacks(rollover)
        synchronized(audioLock) { pendingPcm.clear() }
        val shouldRestart = synchronized(uplinkLock) {
            if (!transportReady) {
                null
            } else {
                transportReady = false
                transport?.sendVoiceMessageCancel()
                transport?.sendVoiceMessageBegin() == true
            }
        }
        if (shouldRestart == true) {
            mainHandler.postDelayed(startTimeout, CONNECT_TIMEOUT_MILLIS)
        } else if (shouldRestart == false) {
            fail("语音识别启动失败，可直接输入文字")
        }
    }

    // The provider's callback is posted to the main looper, because onTokenReady touches state
    // that is otherwise changed only there.
    private fun requestToken(forceRefresh: Boolean, rejectedToken: String?) {
        tokenProvider.tokenForAuthenticatedRequest(forceRefresh, rejectedToken, deviceName) { token ->
            mainHandler.post { onTokenReady(token) }
        }
    }

    private fun onTokenReady(token: String?) {
        if (stopped || destroyed) return
        // A blank token is treated the same as a missing one and ends the session.
        val value = token?.takeIf { it.isNotBlank() }
        if (value == null) {
            fail("语音识别认证失败，请重新登录后再试")
            return
        }
        activeToken = value
        connect(value)
    }

    private fun connect(deviceToken: String) {
        if (stopped || destroyed) return
        // Disposing here bumps the epoch before it is read below, so the new observer's epoch
        // never matches any older transport's.
        disposeTransport(invalidate = true)
        didRequestBegin = false
        transportReady = false
        val epoch = connectionEpoch
        // A context that cannot be built ends the session directly, with no token retry.
        val context = runCatching {
            AndroidVoiceCallContextContract.freeze(profile, role, callSessionId)
                .copy(purpose = VoiceSessionPurpose.DICTATION)
        }.getOrElse {
            fail("语音识别暂不可用，可直接输入文字")
            return
        }
        val nextTransport = transportFactory()
        transport = nextTransport
        // An exception from connect is treated as a connection loss before readiness and uses the
        // single refresh retry.
        val connected = runCatching {
            nextTransport.connect(
                baseUrl,
                deviceToken,
                context,
                emptySet(),
                false,
                transportObserver(epoch),
            )
        }.isSuccess
        if (!connected) recoverBeforeReady()
    }

    // Every callback hops to the main looper and is ignored unless its epoch is still current and
    // the session is live.
    private fun transportObserver(epoch: Long): VoiceTransportObserver =
        object : VoiceTransportObserver {
            override fun onDownlink(message: VoiceDownlink) {
                mainHandler.post {
                    if (isCurrent(epoch)) handleDownlink(message)
                }
            }

            override fun onFailure(message: String) {
                mainHandler.post {
                    if (isCurrent(epoch)) handleConnectionLoss()
                }
            }

            override fun onClosed(clean: Boolean) {
                mainHandler.post {
                    if (isCurrent(epoch)) handleConnectionLoss()
                }
            }

            override fun onStalled() {
                mainHandler.post {
                    if (isCurrent(epoch)) handleConnectionLoss()
                }
            }
        }

    private fun handleDownlink(message: VoiceDownlink) {
        when (message) {
            is VoiceDownlink.VoiceState -> {
                // Only the first VoiceState after a connect sends begin; later states are ignored.
                if (!didRequestBegin) {
                    val sent = synchronized(uplinkLock) {
                        transport?.sendVoiceMessageBegin() == true
                    }
                    if (sent) {
                        didRequestBegin = true
                    } else {
                        fail("语音识别启动失败，可直接输入文字")
                    }
                }
            }
            VoiceDownlink.VoiceMessageReady -> acceptVoiceMessageReady()
            is VoiceDownlink.AsrPartial -> {
                val text = message.text.trim()
                if (text.isNotEmpty()) {
                    latestPartial = text
                    onPartial(text)
                    onStatus("正在听…")
                }
            }
            is VoiceDownlink.AsrFinal -> {
                val text = message.text.trim()
                if (text.isNotEmpty()) {
                    // A final result commits the segment locally; capture keeps running.
                    latestPartial = ""
                    onSegmentCommit(text)
                    onStatus("正在听…")
                }
            }
            is VoiceDownlink.VoiceMessageError -> {
                fail(message.message.trim().takeIf(String::isNotEmpty) ?: "语音识别连接中断，可直接输入文字")
            }
            is VoiceDownlink.ServerError -> {
                // Terminal auth codes are reported to the token provider and the owner before the
                // session ends; other codes just end it.
                if (message.message in TERMINAL_AUTH_CODES) {
                    tokenProvider.handleAuthenticatedRejection(message.message)
                    onSessionInvalidated()
                }
                fail("语音识别连接中断，可直接输入文字")
            }
            is VoiceDownlink.RuntimeCapabilities,
            VoiceDownlink.Listening,
            is VoiceDownlink.ListeningStopped,
            is VoiceDownlink.ReplyText,
            is VoiceDownlink.AudioPcm,
            is VoiceDownlink.AudioEncoded,
            is VoiceDownlink.CapabilityActions,
            is VoiceDownlink.BehaviorFrame,
            is VoiceDownlink.ReplyAudioComplete,
            is VoiceDownlink.StopAudio,
            is VoiceDownlink.NeedFrame,
            VoiceDownlink.Pong,
            is VoiceDownlink.Unknown,
            -> Unit
        }
    }

    // Returns on a duplicate ready, or on one that was never requested. transportReady flips under
    // both locks, so a mic frame either lands in the snapshot or must wait for uplinkLock. For
    // example, 40 queued frames all go out in order before any live frame.
    private fun acceptVoiceMessageReady() {
        if (!didRequestBegin || transportReady) return
        synchronized(uplinkLock) {
            val snapshot = synchronized(audioLock) {
                transportReady = true
                pendingPcm.toList().also { pendingPcm.clear() }
            }
            for (chunk in snapshot) {
                val sent = transport?.sendMicPcm(chunk) == true
                // fail re-enters uplinkLock through finishWithStatus, which JVM monitors allow;
                // returning skips arming the timers.
                if (!sent) {
                    fail("语音识别上传中断，可直接输入文字")
                    return
                }
            }
        }
        mainHandler.removeCallbacks(startTimeout)
        mainHandler.removeCallbacks(rollover)
        mainHandler.postDelayed(rollover, ROLLOVER_MILLIS)
        onStatus("正在听…")
    }

    private fun receiveMicFrame(frame: VoiceCapturedAudioFrame) {
        if (!captureAccepting) return
        if (frame.pcm.isEmpty()) return
        // Frames are buffered until the transport is ready, then sent directly.
        val buffer = synchronized(audioLock) {
            // Rechecked under the lock because finishWithStatus can clear captureAccepting between
            // the first check and here.
            if (!captureAccepting) return
            if (!transportReady) {
                queuePendingFrame(frame.pcm)
                return
            }
            true
        }
        if (buffer) {
            val sent = synchronized(uplinkLock) {
                // Rechecked under uplinkLock, since a segment reset clears readiness under it.
                if (!transportReady) {
                    synchronized(audioLock) { queuePendingFrame(frame.pcm) }
                    true
                } else {
                    transport?.sendMicPcm(frame.pcm) == true
                }
            }
            // The failure is posted rather than run inline because this method may be off the main
            // looper.
            if (!sent) mainHandler.post { fail("语音识别上传中断，可直接输入文字") }
        }
    }

    // Called under audioLock. Keeps at most MAX_PENDING_FRAMES (300) frames, dropping the oldest
    // first. Queued data is a private copy, so later changes to the frame's array can't alter it.
    private fun queuePendingFrame(pcm: ByteArray) {
        // With 300 frames queued, a 301st frame evicts the oldest, so the queue holds the most
        // recent audio.
        if (pendingPcm.size >= MAX_PENDING_FRAMES) pendingPcm.removeFirst()
        pendingPcm.add(pcm.copyOf())
    }

    private fun handleConnectionLoss() {
        // A loss before readiness, with no refresh used yet, reconnects once with a forced
        // refresh. A loss after readiness, or a second loss before it, ends the session.
        if (!transportReady && !didRefreshToken) {
            recoverBeforeReady()
        } else {
            fail("语音识别网络暂不可用，可直接输入文字")
        }
    }

    private fun recoverBeforeReady() {
        if (didRefreshToken || stopped || destroyed) {
            fail("语音识别网络暂不可用，可直接输入文字")
            return
        }
        didRefreshToken = true
        // The token in use is handed back as rejectedToken together with forceRefresh=true.
        val rejected = activeToken
        disposeTransport(invalidate = true)
        requestToken(forceRefresh = true, rejectedToken = rejected)
    }

    private fun fail(statusMessage: String) {
        if (stopped || destroyed) return
        finishWithStatus(statusMessage)
    }

    // stopped and captureAccepting are cleared before anything else, so in-flight frames and
    // callbacks are dropped. Cancel is sent only if a message was live, and disposing bumps the
    // epoch so queued transport events are ignored.
    private fun finishWithStatus(status: String?) {
        if (stopped) return
        stopped = true
        captureAccepting = false
        mainHandler.removeCallbacks(startTimeout)
        mainHandler.removeCallbacks(rollover)
        stopCapture()
        synchronized(uplinkLock) {
            if (transportReady) runCatching { transport?.sendVoiceMessageCancel() }
        }
        disposeTransport(invalidate = true)
        synchronized(audioLock) { pendingPcm.clear() }
        latestPartial = ""
        onActiveChanged(false)
        onStatus(status)
    }

    private fun stopCapture() {
        audio?.stop()
        audio = null
    }

    private fun disposeTransport(invalidate: Boolean) {
        if (invalidate) connectionEpoch++
        transportReady = false
        transport?.close()
        transport = null
    }

    private fun isCurrent(epoch: Long): Boolean = !stopped && !destroyed && connectionEpoch == epoch

    // On the main looper the block runs inline; from any other thread it is posted.
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    // Armed at start and on each segment restart; fires only if no VoiceMessageReady is accepted
    // within 12 s.
    private val startTimeout = Runnable {
        fail("语音识别连接超时，可直接输入文字")
    }

    // Fires 50 s after a segment becomes ready, so long dictation is split into segments of about
    // 50 s; the next accepted ready re-arms it.
    private val rollover = Runnable {
        if (stopped || destroyed) return@Runnable
        // Commits the latest partial transcript and restarts the segment.
        val commit = latestPartial.trim()
        if (commit.isNotEmpty()) onSegmentCommit(commit)
        resetSegmentInternal()
    }

    companion object {
        private const val MAX_PENDING_FRAMES = 300
        private const val CONNECT_TIMEOUT_MILLIS = 12_000L
        private const val ROLLOVER_MILLIS = 50_000L
        private val TERMINAL_AUTH_CODES = setOf(
            "DEVICE_AUTH_MISSING",
            "DEVICE_BINDING_REVOKED",
            "ACCOUNT_SESSION_REPLACED",
        )
    }
}
