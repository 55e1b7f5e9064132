/*
 * Records one spoken message, streams it over a voice WebSocket, and gathers the transcript, reply
 * text and reply audio into one outcome for the observer. start opens the microphone and asks the
 * token provider for a token. The token callback calls connect, whose transport observer feeds
 * downlink messages into accept. Each captured frame is kept in recordedPcm and, until the server
 * signals readiness, also queued in pendingPcm; commit or the ready message later flushes that
 * queue and sends the commit. fail and finish let only the first outcome through, and cancel ends
 * the session without reporting any outcome.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.collections.ArrayDeque

internal class AndroidVoiceMessageSession(
    context: Context,
    private val profile: AndroidChatProfile,
    private val role: AndroidRoleOption,
    private val voiceSettings: AndroidVoiceSettings,
    private val tokenProvider: DeviceTokenProvider,
    private val deviceName: String,
    private val observer: AndroidVoiceMessageObserver,
    private val onSessionInvalidated: () -> Unit = {},
    private val transportFactory: () -> VoiceWebSocketTransport = { VoiceWebSocketTransport() },
    private val baseUrl: String = "wss://voice.example/ws",
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
) : AndroidVoiceMessageControlling {
    private val applicationContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    // Created once per session and passed into every context that connect builds, so a reconnect
    // keeps the same id.
    private val callSessionId = UUID.randomUUID().toString().lowercase()
    // audioLock guards recordedPcm, pendingPcm and the moment transportReady turns true, and
    // uplinkLock serializes sends on the transport. When both are needed, uplinkLock is taken
    // first.
    private val audioLock = Any()
    private val uplinkLock = Any()
    private val recordedPcm = ByteArrayOutputStream()
    // Holds copies of frames captured before the server reported readiness, drained in order by
    // acceptVoiceMessageReady or flushAndCommit.
    private val pendingPcm = ArrayDeque<ByteArray>()
    private val replyPcm = ByteArrayOutputStream()
    private val replyEncoded = ByteArrayOutputStream()
    private val replyText = StringBuilder()
    private val capabilityActionAccumulator = AndroidVoiceCapabilityActionAccumulator()
    private var replyEncodedMimeType = "audio/mpeg"
    private var audio: VoiceDuplexAudioEngine? = null
    private var transport: VoiceWebSocketTransport? = null
    private var activeToken: String? = null
    private var captureStartedAtMillis: Long? = null
    private var transcript = ""
    private var receivedTranscript = false
    private var started = false
    private var completed = false
    private var cancelled = false
    // receiveMicFrame reads this outside the main looper, so writes from commit, cancel and finish
    // must be visible to it.
    @Volatile
    private var captureAccepting = false
    private var didRequestBegin = false
    @Volatile
    private var transportReady = false
    private var commitRequested = false
    // disposeTransport increments this, so observers created for an older value drop their
    // callbacks.
    private var connectionEpoch = 0L
    // Allows exactly one forced token refresh and reconnect per session, because nothing ever
    // resets it.
    private var didRefreshToken = false

    // Posted by start and removed only after acceptVoiceMessageReady has flushed, or by teardown.
    // It therefore bounds the wait for the token, the connection and server readiness together.
    private val startTimeout = Runnable {
        fail("VOICE_MESSAGE_TIMEOUT", "语音处理超时，请检查网络后重试。")
    }
    private val replyTimeout = Runnable {
        fail("VOICE_MESSAGE_TIMEOUT", "语音处理超时，请检查网络后重试。")
    }

    override fun start() = runOnMain {
        // A session starts at most once, so calls after start, cancel or completion do nothing.
        if (started || cancelled || completed) return@runOnMain
        started = true
        val engine = VoiceDuplexAudioEngine(applicationContext, ::receiveMicFrame)
        runCatching {
            engine.start()
            engine.setOutputMuted(true)
            audio = engine
            captureAccepting = true
            captureStartedAtMillis = elapsedRealtime()
            observer.onCaptureStarted()
        }.onFailure {
            // A partly started engine is stopped before failing, and no token is requested.
            engine.stop()
            fail("MICROPHONE_START_FAILED", "语音录制启动失败，请稍后重试。")
            return@runOnMain
        }
        requestToken(forceRefresh = false, rejectedToken = null)
        mainHandler.postDelayed(startTimeout, AndroidVoiceMessageContract.START_TIMEOUT_MILLIS)
    }

    override fun commit(): AndroidVoiceMessageRecording? {
        // Off the main looper this returns null instead of posting, because the caller receives
        // the recording synchronously.
        if (Looper.myLooper() != Looper.getMainLooper()) return null
        if (!started || cancelled || completed || commitRequested) return null
        commitRequested = true
        captureAccepting = false
        stopCapture()
        // Example: capture started at 10,000 ms and commit at 13,500 ms gives 3.5 s before
        // boundedDuration. With no start time recorded, the difference is 0.
        val elapsed = ((elapsedRealtime() - (captureStartedAtMillis ?: elapsedRealtime()))
            .coerceAtLeast(0) / 1_000.0)
        val duration = AndroidVoiceMessageContract.boundedDuration(elapsed)
        val data = synchronized(audioLock) { recordedPcm.toByteArray() }
        val recording = AndroidVoiceMessageRecording(
            audioData = AndroidVoiceMessageContract.wavData(data, AndroidVoiceMessageContract.OUTGOING_SAMPLE_RATE),
            mimeType = "audio/wav",
            durationSeconds = duration,
        )
        // If the transport is not ready yet, commit only sets commitRequested, and
        // acceptVoiceMessageReady later sends the queued frames and the commit.
        if (transportReady && !flushAndCommit()) {
            fail("VOICE_MESSAGE_COMMIT_FAILED", "语音消息提交失败，请重新发送。")
            return null
        }
        mainHandler.removeCallbacks(replyTimeout)
        mainHandler.postDelayed(replyTimeout, AndroidVoiceMessageContract.REPLY_TIMEOUT_MILLIS)
        return recording
    }

    override fun cancel() = runOnMain {
        if (cancelled || completed) return@runOnMain
        cancelled = true
        captureAccepting = false
        if (transportReady) {
            synchronized(uplinkLock) {
                transport?.sendVoiceMessageCancel()
            }
        }
        teardown()
    }

    override fun close() = cancel()

    // The token arrives through a callback and is handled on the main handler. A session that
    // finished in the meantime ignores it, and a null or blank token ends the session.
    private fun requestToken(forceRefresh: Boolean, rejectedToken: String?) {
        tokenProvider.tokenForAuthenticatedRequest(
            forceRefresh = forceRefresh,
            rejectedToken = rejectedToken,
            deviceName = deviceName,
        ) { token ->
            mainHandler.post {
                if (cancelled || completed) return@post
                if (token.isNullOrBlank()) {
                    fail("VOICE_TOKEN_UNAVAILABLE", "语音认证失败，请重新登录后再试。")
                    return@post
                }
                activeToken = token
                connect(token)
            }
        }
    }

    private fun connect(deviceToken: String) {
        if (cancelled || completed) return
        // Disposing first bumps the epoch, so callbacks from the previous transport are ignored.
        // Readiness and the begin flag are reset, so the new connection repeats the whole
        // handshake.
        disposeTransport(invalidate = true)
        didRequestBegin = false
        transportReady = false
        val epoch = connectionEpoch
        val context = runCatching {
            AndroidVoiceCallContextContract.freeze(profile, role, callSessionId)
                .copy(purpose = VoiceSessionPurpose.VOICE_MESSAGE)
        }.getOrNull()
        if (context == null) {
            fail("VOICE_CONTEXT_INVALID", "语音消息的会话上下文无法安全建立。")
            return
        }
        val newTransport = transportFactory()
        transport = newTransport
        runCatching {
            newTransport.connect(
                baseUrl = baseUrl,
                deviceToken = deviceToken,
                context = context,
                advertisedCapabilities = emptySet(),
                observer = transportObserver(epoch),
            )
        }.onFailure {
            // A connect call that throws is treated as a connection loss before readiness, which
            // allows one retry with a refreshed token.
            recoverBeforeReady("VOICE_CONNECTION_FAILED")
        }
    }

    // 回调只在仍属于当前连接（epoch 未变）时处理
    private fun transportObserver(epoch: Long): VoiceTransportObserver = object : VoiceTransportObserver {
        override fun onDownlink(message: VoiceDownlink) {
            mainHandler.post {
                if (!isCurrent(epoch)) return@post
                accept(message)
            }
        }

        override fun onClosed(clean: Boolean) {
            mainHandler.post {
                if (!isCurrent(epoch)) return@post
                handleConnectionLoss("VOICE_CONNECTION_CLOSED")
            }
        }

        override fun onFailure(message: String) {
            mainHandler.post {
                if (!isCurrent(epoch)) return@post
                handleConnectionLoss(message)
            }
        }

        override fun onStalled() {
            mainHandler.post {
                if (!isCurrent(epoch)) return@post
                handleConnectionLoss("VOICE_CONNECTION_STALLED")
            }
        }
    }

    private fun accept(message: VoiceDownlink) {
        when (message) {
            is VoiceDownlink.VoiceState -> acceptVoiceState(message)
            VoiceDownlink.VoiceMessageReady -> acceptVoiceMessageReady()
            is VoiceDownlink.VoiceMessageError -> {
                val userMessage = if (message.code == "empty_transcript") {
                    "这段语音没有识别成功，请重新说一次。"
                } else {
                    message.message.ifBlank { "语音消息处理失败，请稍后重试。" }
                }
                fail(message.code.ifBlank { "VOICE_MESSAGE_SERVER_ERROR" }, userMessage)
            }
            is VoiceDownlink.AsrFinal -> {
                // A blank final result is stored as empty and is neither flagged nor reported.
                // finalizeReply then fails with empty_transcript unless a later AsrFinal carries
                // text.
                transcript = message.text.trim()
                if (transcript.isNotEmpty()) {
                    receivedTranscript = true
                    observer.onTranscript(transcript)
                }
            }
            is VoiceDownlink.ReplyText -> {
                // The message with done set starts finalization, and its own text is not appended.
                if (message.done) finalizeReply() else replyText.append(message.text)
            }
            is VoiceDownlink.AudioPcm -> acceptReplyPcm(message)
            is VoiceDownlink.AudioEncoded -> {
                // A chunk that would push the total past MAX_REPLY_AUDIO_BYTES is dropped, but
                // later smaller chunks can still be appended.
                if (
                    message.data.isNotEmpty() &&
                    replyEncoded.size() + message.data.size <= MAX_REPLY_AUDIO_BYTES
                ) {
                    replyEncodedMimeType = normalizeAudioMimeType(message.mimeType)
                    replyEncoded.write(message.data)
                }
            }
            is VoiceDownlink.CapabilityActions -> capabilityActionAccumulator.accept(message.actions)
            is VoiceDownlink.ServerError -> {
                // For these codes the token provider learns of the rejection and
                // onSessionInvalidated runs before the failure is reported.
                if (message.message in TERMINAL_AUTH_CODES) {
                    tokenProvider.handleAuthenticatedRejection(message.message)
                    onSessionInvalidated()
                }
                fail(
                    "VOICE_MESSAGE_SERVER_ERROR",
                    message.message.ifBlank { "语音服务返回了错误。" },
                )
            }
            is VoiceDownlink.RuntimeCapabilities,
            VoiceDownlink.Listening,
            is VoiceDownlink.ListeningStopped,
            is VoiceDownlink.AsrPartial,
            is VoiceDownlink.ReplyAudioComplete,
            is VoiceDownlink.StopAudio,
            is VoiceDownlink.BehaviorFrame,
            is VoiceDownlink.NeedFrame,
            VoiceDownlink.Pong,
            is VoiceDownlink.Unknown -> Unit
        }
    }

    private fun acceptVoiceState(state: VoiceDownlink.VoiceState) {
        // Only the first voice state after each connect sends mode and begin. Later states are
        // ignored.
        if (didRequestBegin) return
        if (voiceSettings.cloneVoiceEnabled && !state.hasClone) {
            fail("CLONE_VOICE_UNAVAILABLE", "当前角色的克隆音色暂不可用，请稍后重试。")
            return
        }
        val command = AndroidVoiceModeCommand.resolve(
            cloneVoiceEnabled = voiceSettings.cloneVoiceEnabled,
            hasClone = state.hasClone,
            preferredSystemVoiceId = voiceSettings.systemVoiceId,
            roleVoiceId = role.voiceId,
        )
        if (command == null) {
            fail("VOICE_MODE_UNAVAILABLE", "当前角色没有可用音色，请先设置声音。")
            return
        }
        val sent = synchronized(uplinkLock) {
            transport?.sendMode(command) == true && transport?.sendVoiceMessageBegin() == true
        }
        if (!sent) {
            fail("VOICE_MESSAGE_BEGIN_FAILED", "语音消息启动失败，请稍后重试。")
            return
        }
        didRequestBegin = true
    }

    private fun acceptVoiceMessageReady() {
        if (!didRequestBegin || transportReady) return
        synchronized(uplinkLock) {
            // 传输就绪后先补发就绪前缓存的录音帧
            val pendingFrames = synchronized(audioLock) {
                // transportReady is set inside audioLock while the queue is drained. Each frame
                // therefore either lands in this batch or takes the direct-send path in
                // receiveMicFrame, and holding uplinkLock keeps direct sends behind this batch.
                transportReady = true
                pendingPcm.toList().also { pendingPcm.clear() }
            }
            pendingFrames.forEach { frame ->
                if (transport?.sendMicPcm(frame) != true) {
                    fail("VOICE_PCM_SEND_FAILED", "语音消息上传中断，请重新发送。")
                    return
                }
            }
            // A commit requested before readiness is sent here, after all queued frames.
            if (commitRequested && transport?.sendVoiceMessageCommit() != true) {
                fail("VOICE_MESSAGE_COMMIT_FAILED", "语音消息提交失败，请重新发送。")
                return
            }
        }
        // The start timeout is cleared only once the server is ready and the backlog has been
        // sent.
        mainHandler.removeCallbacks(startTimeout)
    }

    // Invoked by the audio engine for each captured frame. captureAccepting is checked again
    // inside the locks because commit or finish may clear it between the first check and the lock.
    internal fun receiveMicFrame(frame: VoiceCapturedAudioFrame) {
        if (!captureAccepting || frame.pcm.isEmpty()) return
        val exceedsLimit: Boolean
        // uplinkLock is held from the check through the send, so a frame marked for forwarding
        // stays ordered with the flush and commit messages. Lock order is uplinkLock then audioLock.
        val sendFailed = synchronized(uplinkLock) {
            val forward = synchronized(audioLock) {
                // This return leaves receiveMicFrame entirely, skipping both failure checks below.
                if (!captureAccepting) return
                val nextSize = recordedPcm.size() + frame.pcm.size
                // Example: 1,951,000 recorded bytes plus a 2,000-byte frame gives 1,953,000, which
                // is over MAXIMUM_CAPTURE_BYTES. Capture stops and that frame is not kept.
                if (nextSize > MAXIMUM_CAPTURE_BYTES) {
                    captureAccepting = false
                    exceedsLimit = true
                    false
                } else {
                    exceedsLimit = false
                    recordedPcm.write(frame.pcm)
                    if (transportReady) {
                        true
                    } else {
                        pendingPcm.addLast(frame.pcm.copyOf())
                        false
                    }
                }
            }
            // Only frames recorded after readiness are sent here, because earlier ones were queued
            // in pendingPcm.
            forward && transport?.sendMicPcm(frame.pcm) != true
        }
        if (exceedsLimit) {
            // Failures are posted to the main handler instead of calling fail directly here.
            mainHandler.post {
                fail("VOICE_MESSAGE_TOO_LARGE", "语音消息已达到最长录制时间。")
            }
            return
        }
        if (sendFailed) {
            mainHandler.post {
                fail("VOICE_PCM_SEND_FAILED", "语音消息上传中断，请重新发送。")
            }
        }
    }

    private fun flushAndCommit(): Boolean = synchronized(uplinkLock) {
        val frames = synchronized(audioLock) {
            pendingPcm.toList().also { pendingPcm.clear() }
        }
        // all stops at the first failed send, so neither later frames nor the commit go out after
        // a failure.
        frames.all { transport?.sendMicPcm(it) == true } && transport?.sendVoiceMessageCommit() == true
    }

    private fun acceptReplyPcm(message: VoiceDownlink.AudioPcm) {
        // Chunks for which resamplePcm16 returns null are skipped. The rest are converted to
        // REPLY_SAMPLE_RATE, so all bytes in replyPcm share one rate.
        val converted = AndroidVoiceMessageContract.resamplePcm16(
            pcm16 = message.pcm,
            inputRate = message.sampleRate,
            outputRate = AndroidVoiceMessageContract.REPLY_SAMPLE_RATE,
        ) ?: return
        if (replyPcm.size() + converted.size <= MAX_REPLY_AUDIO_BYTES) {
            replyPcm.write(converted)
        }
    }

    // Runs only when ReplyText arrives with done set. Both the transcript and the reply text must
    // be non-empty.
    private fun finalizeReply() {
        if (completed || cancelled) return
        val finalTranscript = transcript.trim()
        val finalReply = replyText.toString().trim()
        if (finalTranscript.isEmpty()) {
            fail("empty_transcript", "这段语音没有识别成功，请重新说一次。")
            return
        }
        if (finalReply.isEmpty()) {
            fail("EMPTY_REPLY_AUDIO", "角色的语音生成失败，请稍后重试。")
            return
        }
        val reply: ByteArray
        val replyMimeType: String
        val duration: Double
        // PCM reply audio takes priority, and encoded chunks are used only when no PCM was
        // accepted.
        val pcmReply = replyPcm.toByteArray()
        if (pcmReply.isNotEmpty()) {
            reply = AndroidVoiceMessageContract.wavData(
                pcm16 = pcmReply,
                sampleRate = AndroidVoiceMessageContract.REPLY_SAMPLE_RATE,
            )
            replyMimeType = "audio/wav"
            duration = AndroidVoiceMessageContract.pcmDurationSeconds(
                pcmReply.size,
                AndroidVoiceMessageContract.REPLY_SAMPLE_RATE,
            )
        } else {
            reply = replyEncoded.toByteArray()
            if (reply.isEmpty()) {
                fail("EMPTY_REPLY_AUDIO", "角色的语音生成失败，请稍后重试。")
                return
            }
            replyMimeType = replyEncodedMimeType
            duration = estimatedEncodedDuration(reply.size)
        }
        finish(
            AndroidVoiceMessageOutcome.Success(
                AndroidVoiceMessageTurnResult(
                    transcript = finalTranscript,
                    replyText = finalReply,
                    replyAudioData = reply,
                    replyAudioMimeType = replyMimeType,
                    replyDurationSeconds = duration,
                    capabilityActions = capabilityActionAccumulator.snapshot(),
                ),
            ),
        )
    }

    private fun handleConnectionLoss(code: String) {
        // Once the transport was ready, or once the single retry has been used, a lost connection
        // ends the session.
        if (transportReady || didRefreshToken) {
            fail(code, "语音服务连接失败，请检查网络后重试。")
        } else {
            recoverBeforeReady(code)
        }
    }

    private fun recoverBeforeReady(code: String) {
        if (didRefreshToken || cancelled || completed) {
            fail(code, "语音服务连接失败，请检查网络后重试。")
            return
        }
        didRefreshToken = true
        // The rejected token is handed to the provider along with forceRefresh.
        val rejected = activeToken
        disposeTransport(invalidate = true)
        requestToken(forceRefresh = true, rejectedToken = rejected)
    }

    private fun fail(code: String, message: String) {
        if (cancelled || completed) return
        finish(AndroidVoiceMessageOutcome.Failure(AndroidVoiceMessageError(code, message)))
    }

    private fun finish(outcome: AndroidVoiceMessageOutcome) {
        if (cancelled || completed) return
        // completed is set before teardown, so isCurrent already rejects any transport callback
        // that is still queued.
        completed = true
        captureAccepting = false
        teardown()
        // The observer is called last, after capture and the transport are shut down and the
        // buffers cleared.
        observer.onCompleted(outcome)
    }

    private fun stopCapture() {
        audio?.stop()
        audio = null
    }

    private fun disposeTransport(invalidate: Boolean) {
        if (invalidate) connectionEpoch += 1
        transportReady = false
        transport?.close()
        transport = null
    }

    private fun teardown() {
        mainHandler.removeCallbacks(startTimeout)
        mainHandler.removeCallbacks(replyTimeout)
        stopCapture()
        disposeTransport(invalidate = true)
        // Cleared under audioLock because receiveMicFrame may still be writing to these buffers.
        synchronized(audioLock) {
            pendingPcm.clear()
            recordedPcm.reset()
        }
        replyPcm.reset()
        replyEncoded.reset()
        replyText.setLength(0)
    }

    private fun isCurrent(epoch: Long): Boolean = !cancelled && !completed && connectionEpoch == epoch

    // On the main looper the block runs at once. Otherwise it is posted, so start and cancel may
    // return before it runs.
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    // Examples: " MP3 " gives audio/mpeg and "audio/ogg" is kept. "ogg" and "Audio/OGG" fall back
    // to audio/mpeg, because the prefix check is case-sensitive.
    private fun normalizeAudioMimeType(value: String): String {
        return when (value.trim().lowercase()) {
            "audio/mp3", "mp3" -> "audio/mpeg"
            "aac" -> "audio/aac"
            "m4a" -> "audio/mp4"
            else -> value.trim().takeIf { it.startsWith("audio/") } ?: "audio/mpeg"
        }
    }

    // Example: 16,000 bytes give 128,000 bits divided by 64,000, which is 2.0 seconds. 4,000 bytes
    // give 0.5, which is raised to the 1.0 minimum.
    private fun estimatedEncodedDuration(byteCount: Int): Double =
        (byteCount * 8.0 / 64_000.0).coerceAtLeast(1.0)

    companion object {
        // 16 MiB, applied separately to the PCM and the encoded reply buffers.
        private const val MAX_REPLY_AUDIO_BYTES = 16 * 1_024 * 1_024
        private const val MAXIMUM_CAPTURE_BYTES = 1_952_000
        // ServerError messages that trigger token rejection and session invalidation before the
        // failure.
        private val TERMINAL_AUTH_CODES = setOf(
            "DEVICE_AUTH_MISSING",
            "DEVICE_BINDING_REVOKED",
            "ACCOUNT_SESSION_REPLACED",
        )
    }
}
