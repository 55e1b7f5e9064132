/*
 * Runs one voice call from start to hang-up. Public controls arrive on the main thread through
 * runOnMain, and downlink frames from the transport observer are routed by accept into the call
 * state machine, the audio sinks, the captions, the transcript archive and a set of delayed
 * Runnables. Two counters fence off stale async work. sessionEpoch is bumped on start, retry,
 * quota pause, hang-up and offline cutoff, and connectionEpoch is bumped each time a connection is
 * disposed with invalidate. The normal path is requestToken, then connect, then a VoiceState
 * within a timeout, then acceptVoiceState sends mode, vision state and the opening, and then the
 * audio engine starts. Transport trouble goes through recover: fast retries first, then a standby
 * hold, then an offline cutoff.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sqrt

/**
 * transportFactory is invoked on every connect, so each attempt gets a fresh transport object.
 * onState receives every snapshot pushed by publish. onNotice is only used when the transcript
 * cannot be archived. onSessionInvalidated fires only for the terminal auth error tags. The object
 * becomes unusable once closing is set, because nothing resets it.
 */
internal class AndroidVoiceCallSession(
    context: Context,
    private val profile: AndroidChatProfile,
    private val role: AndroidRoleOption,
    private val voiceSettings: AndroidVoiceSettings,
    private val tokenProvider: DeviceTokenProvider,
    private val deviceName: String,
    private val transcriptStore: ChatMessageStore,
    private val onState: (AndroidVoiceCallUiState) -> Unit,
    private val onNotice: (String) -> Unit = {},
    private val onCapabilityActions: (List<AndroidServerCapabilityAction>) -> Unit = {},
    private val onSessionInvalidated: () -> Unit = {},
    /**
     * 剧场场景；null = 普通 1:1 通话（不注入剧本/角色扮演）。
     */
    private val scenario: AndroidTheaterScenario? = null,
    private val transportFactory: () -> VoiceCallTransport = {
        WebRtcDualTrackTransport(context.applicationContext, false, canonicalProfileId = profile.profileId)
    },
    private val baseUrl: String = "wss://voice.service.example/ws",
) : AndroidVoiceCallControlling {
    private val applicationContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    // A random lowercase UUID generated once per instance. It is shared by machine, vision and the
    // expression queue and frozen into each resume context, so it stays the same across reconnects
    // and retries of this object.
    private val callSessionId = UUID.randomUUID().toString().lowercase()
    private val machine = AndroidVoiceCallStateMachine(callSessionId)
    private val vision = AndroidVoiceVisionSessionState(callSessionId)
    private val encodedPlayer = AndroidVoiceEncodedAudioPlayer(applicationContext)
    // Turns that AndroidVoiceTranscriptArchive failed to append. flushTranscript re-sends the
    // whole list on each call until one append succeeds.
    private val pendingTranscriptTurns = mutableListOf<AndroidVoiceCallTranscriptTurn>()
    private val capabilityActionAccumulator = AndroidVoiceCapabilityActionAccumulator()
    private val pathMonitor = AndroidVoicePathMonitor(applicationContext)
    // Mic frames captured while the uplink could not take them, either during reconnect, resume or
    // standby, or after a failed send once the call has been live. They are drained when a resumed
    // connection receives VoiceState, and then replayed by startPacedReplay.
    private val reconnectAudioBuffer = VoiceReconnectAudioBuffer()
    private val timbreMonitor = VoiceTimbreHealthMonitor()
    // Pairs the server's ReplyAudioComplete with local playback draining for one audio turn. The
    // reply is finished only when the gate reports READY, or when a fallback or other path forces
    // it.
    private val replyAudioCompletionGate = ReplyAudioCompletionGate()
    private val playbackExpressionQueue = AndroidPlaybackExpressionQueue()
    private val voiceNoHearWatch = AndroidVoiceNoHearWatch()
    // Elapsed-realtime stamp of the latest reply activity. It is written on the main thread and by
    // the capture callback, which is why it is volatile. The capture callback treats the 500 ms
    // after this stamp as part of the reply, so the no-hear watch ignores that tail.
    @Volatile
    private var lastOkiSpeakingAtMs: Long = 0L

    // started blocks a second start until resumeAfterQuotaRestored clears it. closing is set only
    // by hangUp and endDueToOfflineCutoff and is never cleared.
    private var started = false
    private var closing = false
    // sessionEpoch is captured by token callbacks and session-level timers. When it changes, those
    // callbacks return without acting.
    private var sessionEpoch = 0L
    // connectionEpoch is captured with sessionEpoch by transport callbacks and per-connection
    // timers. disposeConnection(invalidate = true), hangUp and endDueToOfflineCutoff bump it.
    private var connectionEpoch = 0L
    // The last non-blank token received. recover, path restoration and the silent context reset
    // reuse it before asking tokenProvider again.
    private var token: String? = null
    private var transport: VoiceCallTransport? = null
    private var audio: VoiceDuplexAudioEngine? = null
    private var worldFrameProvider: AndroidWorldFrameProvider? = null
    // gotVoiceState covers only the current connection and is cleared by connect and
    // disposeConnection. gotVoiceStateEver stays true for the rest of the call once any connection
    // delivers VoiceState, and it decides between the resume flow and the initial flow.
    private var gotVoiceState = false
    private var gotVoiceStateEver = false
    // isResuming is true while a call that has already been live is reconnecting. It makes the
    // next VoiceState take the resume branch, and it keeps captured frames going into
    // reconnectAudioBuffer instead of the uplink.
    private var isResuming = false
    // openingCompleted becomes true at the first Listening, ASR, reply text or reply audio frame.
    // Once it is true, a resumed connection skips the greeting or opening script.
    private var openingCompleted = false
    /**
     * 剧场首轮（开场播报）的麦克风软锁截止时刻，用 [SystemClock.elapsedRealtime]。
     * 0 表示未启用（普通通话 / 已解锁）。
     */
    @Volatile private var theaterOpeningMicGateUntilMs: Long = 0L
    /**
     * 剧场首轮是否已闭环。与 [theaterOpeningMicGateUntilMs] 配合：
     *   - 未闭环 → 麦克风按 [theaterOpeningMicGateUntilMs] 软锁；
     *   - 已闭环 → 麦克风自由采集。
     */
    @Volatile private var theaterFirstTurnCompleted: Boolean = false
    // The pending Runnable that lifts the theater opening mic deadline. It is kept so that every
    // path closing the first turn early can cancel it.
    private var theaterOpeningMicReleaseRunnable: Runnable? = null
    // Uplink frame sequence counter. It is reset to 0 for each connection and incremented by both
    // live capture and paced replay, so replayed frames continue the new connection's numbering.
    // It is atomic because capture may increment it away from the main thread.
    private val uplinkSequence = AtomicLong(0L)
    // Index into VoiceReconnectPolicy.attempts. recover consumes one entry per fast retry.
    // VoiceState, and path restoration during reconnect, reset it to 0.
    private var fastReconnectAttemptIndex = 0
    private var reconnectRunnable: Runnable? = null
    private var replayRunnable: Runnable? = null
    // Buffered speech waiting to be replayed on the resumed connection. It is taken by the replay
    // Runnable, and RuntimeCapabilities can bring that Runnable forward.
    private var pendingReplaySpeech: VoiceReconnectAudioBuffer.DrainedSpeech? = null
    // While true, the capture callback neither sends nor buffers live frames, so replayed speech
    // is not interleaved with new audio. It is volatile because it is read from the capture
    // callback.
    @Volatile
    private var isReplayingBufferedAudio = false
    // Set when the current connection delivers RuntimeCapabilities, and cleared on every connect
    // or dispose. It picks the 50 ms or 250 ms replay delay after a resume.
    private var capabilitiesReadyForConnection = false
    // 0 means no standby is running. The first standby entry stamps elapsed realtime here, and the
    // SOFT_STANDBY_CUTOFF_MILLIS check measures from this stamp across repeated recover calls.
    private var standbyStartedAtMillis = 0L
    // Counts successful sendSay calls from both announce and the timbre fallback replay, capped by
    // ANNOUNCE_PER_CALL_LIMIT. resetPerCallState leaves it untouched, so the cap also spans
    // retries.
    private var announceCount = 0
    private var openingFallbackRunnable: Runnable? = null
    private var fallbackDrainRunnable: Runnable? = null
    private var userCaptionDismissRunnable: Runnable? = null
    private var okiCaptionDismissRunnable: Runnable? = null
    // Local reply-turn counter, incremented when the first non-empty ReplyText chunk opens a turn.
    // It is independent of the server turn numbers held in activeAudioTurn.
    private var currentOkiTurnId: Int = 0
    // The turn that decoded audio is credited to for the timbre monitor. 0 means no turn is open.
    // Audio arriving while it is 0 only sets audioSeenBeforeTurnOpened.
    private var activeTimbreTurnId: Int = 0
    private var okiTurnInProgress = false
    private var voiceStateTimeoutRunnable: Runnable? = null
    private var statusHintResetRunnable: Runnable? = null
    // Starts at -1. Camera-off updates from quota pause and hang-up use this value plus 1, so they
    // are newer than the last generation the camera reported.
    private var activeCameraGeneration = -1L
    // Set when the quota is exceeded during SPEAKING. StopAudio or finishPlaybackSettled then
    // performs the pause once the reply is over.
    private var pendingQuotaPause = false
    private var timbreWatchRunnable: Runnable? = null

    // The time of the last ASR partial pushed to the machine. The 90 ms throttle measures from it.
    private var lastAsrPartialPublishedAtMs: Long = 0L
    private var asrPartialFlushRunnable: Runnable? = null
    private var pendingAsrPartialText: String? = null
    private var replyOverloadWatchRunnable: Runnable? = null
    // Audio turn currently being played; audio for a different turn id clears residual playback first.
    private var activeAudioTurn: Int? = null
    // Guards voiceNoHearWatch, which is touched both from the capture callback and from
    // main-thread frame handling.
    private val noHearWatchLock = Any()
    // serverHasClone and activeServerVoiceMode mirror the latest VoiceState. The timbre fallback
    // overwrites the mode with "system", which stops further clone-voice silence checks.
    private var serverHasClone = false
    private var activeServerVoiceMode: String = ""
    // Records that decoded audio arrived before any ReplyText opened a turn. The next opened turn
    // then gets that audio credited immediately.
    private var audioSeenBeforeTurnOpened = false

    // Accumulates the text chunks of the open reply turn. When the done chunk arrives, the whole
    // text goes to the timbre silence watch.
    private val okiTurnTextBuffer = StringBuilder()

    /** 当前通话内的活跃方言码（null = 未知）。
     *  通过 VoiceDownlink.ReplyText.activeDialect / Unknown.activeDialect 更新。 */
    @Volatile
    internal var activeSessionDialectCode: String? =
        scenario?.let { AndroidVoiceCallContextContract.resolvedDialectCode(it) }

    // Trims the raw code and maps blank or null to null, which clears the dialect. It returns
    // early only when both this field and the machine already hold the same value, so the two stay
    // in step even if one of them was changed separately.
    internal fun updateActiveSessionDialect(rawDialect: String?) {
        val normalized = rawDialect?.trim()?.takeIf { it.isNotEmpty() }
        if (normalized == activeSessionDialectCode && machine.state.activeDialectCode == normalized) return
        activeSessionDialectCode = normalized
        machine.setActiveDialectCode(normalized)
    }

    // Uses the profile's display name if it is not blank, otherwise the role's name, and falls
    // back to a fixed default when both are blank.
    private fun getCharacterDisplayName(): String {
        val profileName = profile.displayName.trim()
        if (profileName.isNotBlank()) return profileName
        return role.displayName.trim().ifBlank { "小奥" }
    }

    // Returns null outside a theater scenario or when the contract yields a blank script. Callers
    // treat null as "send a plain greeting instead".
    private fun getTheaterOpeningScript(): String? {
        scenario ?: return null
        return AndroidVoiceCallContextContract
            .theaterOpeningScript(scenario, getCharacterDisplayName(), activeSessionDialectCode)
            ?.takeIf { it.isNotBlank() }
    }

    // Builds the roleplay prompt from the scenario, the character name and the current dialect,
    // passes it through resolvedTheaterRoleplayPrompt with the same dialect, and maps blank to
    // null. A non-null result is what enables the theater handling in AsrFinal.
    private fun getTheaterRoleplayPrompt(): String? {
        scenario ?: return null
        val prompt = AndroidVoiceCallContextContract.theaterRoleplayPrompt(scenario, getCharacterDisplayName(), activeSessionDialectCode)
        return AndroidVoiceCallContextContract.resolvedTheaterRoleplayPrompt(prompt, activeSessionDialectCode)
            ?.takeIf { it.isNotBlank() }
    }

    override val currentState: AndroidVoiceCallUiState get() = machine.state

    // Runs at most once per instance until a quota resume clears started, and is ignored while
    // closing or QUOTA_PAUSED. The order matters. The runtime guard is claimed first, then
    // per-call state is reset, then the path monitor is started, and then sessionEpoch is bumped,
    // so any token callback from an earlier attempt finds a stale epoch. The connecting state is
    // published before the token request begins.
    override fun start() {
        runOnMain {
            Log.d("OKI_VOICE", "AndroidVoiceCallSession.start() started=$started closing=$closing")
            if (
                started ||
                closing ||
                machine.state.phase == AndroidVoiceCallPhase.QUOTA_PAUSED
            ) {
                return@runOnMain
            }
            started = true
            AndroidVoiceCallRuntimeGuard.setVoiceCallActive(true)
            resetPerCallState()
            startPathMonitor()
            sessionEpoch += 1
            machine.markConnecting()
            publish()

            // 有账号时先触发一次同步
            val accountId = AndroidDeviceAuthPersistence(applicationContext).accountId().orEmpty()
            if (accountId.isNotBlank()) {
                AndroidPhysicalRealtimeSyncCoordinator.triggerSync(
                    applicationContext,
                    accountId,
                    profile.profileId,
                    tokenProvider,
                    transcriptStore,
                    reason = "voice_call_open"
                )
            }

            // The token request uses the freshly bumped epoch. If start, retry or hang-up runs
            // again before the reply arrives, that reply is ignored.
            requestToken(sessionEpoch, forceRefresh = false, rejectedToken = null)
        }
    }

    // Bumping sessionEpoch drops in-flight token replies and reconnect Runnables. The guard is
    // reasserted because the call still occupies the device while paused. The connection is
    // invalidated and the audio engine stopped. started stays true, so start() alone cannot leave
    // the pause and resumeAfterQuotaRestored must be used.
    override fun pauseForQuotaExhausted() {
        runOnMain {
            if (closing || machine.state.phase == AndroidVoiceCallPhase.QUOTA_PAUSED) return@runOnMain
            sessionEpoch += 1
            // 配额暂停期间全局 guard 仍保持占用。
            AndroidVoiceCallRuntimeGuard.setVoiceCallActive(true)
            pathMonitor.stop()
            cancelReconnectTimers()
            cancelStatusHintReset()
            reconnectAudioBuffer.clear()
            machine.pauseForQuotaExhausted()
            // Marks the camera inactive with a generation one past the last reported one. No
            // transport send happens here, because vision.replay on the next VoiceState carries
            // this state.
            vision.updateCamera(false, activeCameraGeneration + 1L, "quota_exhausted")
            disposeConnection(invalidate = true, stopAudio = true)
            flushTranscript()
            publish()
        }
    }

    // Only acts in QUOTA_PAUSED. Since this already runs on the main looper, the nested start()
    // runs inline and sees started = false and a CONNECTING phase.
    override fun resumeAfterQuotaRestored() {
        runOnMain {
            if (closing || machine.state.phase != AndroidVoiceCallPhase.QUOTA_PAUSED) return@runOnMain
            // 先复位 started 并切回 CONNECTING，使 start() 不会被 QUOTA_PAUSED 守卫拦下。
            started = false
            machine.markConnecting()
            start()
        }
    }

    // The manual path out of FAILED. It repeats start's sequence without checking started, because
    // fail() leaves started true and start() would refuse.
    override fun retry() {
        runOnMain {
            if (closing || machine.state.phase != AndroidVoiceCallPhase.FAILED) return@runOnMain
            // FAILED 之后的手动重试同样占用全局 guard。
            AndroidVoiceCallRuntimeGuard.setVoiceCallActive(true)
            resetPerCallState()
            startPathMonitor()
            sessionEpoch += 1
            machine.markConnecting()
            publish()

            val accountId = AndroidDeviceAuthPersistence(applicationContext).accountId().orEmpty()
            if (accountId.isNotBlank()) {
                AndroidPhysicalRealtimeSyncCoordinator.triggerSync(
                    applicationContext,
                    accountId,
                    profile.profileId,
                    tokenProvider,
                    transcriptStore,
                    reason = "voice_call_open"
                )
            }

            requestToken(sessionEpoch, forceRefresh = false, rejectedToken = null)
        }
    }

    // Unmuting is refused while the machine reports quotaExceeded. syncEffectiveMicMute then
    // pushes the combined mute (user, quota and theater opening gate) to a WebRTC transport, while
    // the local engine's capture callback reads machine.state.micMuted itself.
    override fun setMicMuted(muted: Boolean) {
        runOnMain {
            // 配额用尽时不允许取消静音
            if (closing || (!muted && machine.state.quotaExceeded)) return@runOnMain
            machine.setMicMuted(muted)
            syncEffectiveMicMute()
            notifyTouchActivity()
            publish()
        }
    }

    // Only updates machine state and reports touch activity. No audio sink is changed here.
    override fun setBackgroundMuted(muted: Boolean) {
        runOnMain {
            if (closing) return@runOnMain
            machine.setBackgroundMuted(muted)
            notifyTouchActivity()
            publish()
        }
    }

    // Applies output mute to all three playback sinks: the local engine, the encoded player and
    // WebRTC media. connect and audio engine creation re-apply the flag to the objects they create
    // later.
    override fun setOutputMuted(muted: Boolean) {
        runOnMain {
            if (closing) return@runOnMain
            machine.setOutputMuted(muted)
            audio?.setOutputMuted(muted)
            encodedPlayer.setMuted(muted)
            (transport as? WebRtcDualTrackTransport)?.setMediaOutputMuted(muted)
            notifyTouchActivity()
            publish()
        }
    }

    // Stored for handleNeedFrame. null makes every frame request answer with an empty frame.
    override fun setWorldFrameProvider(provider: AndroidWorldFrameProvider?) {
        runOnMain { worldFrameProvider = provider }
    }

    // vision.updateCamera returns a state to send, or null when nothing should be sent. The state
    // is only sent once this connection has VoiceState, because acceptVoiceState replays vision
    // state anyway. A failed send starts recovery and skips the touch notification and publish.
    override fun updateWorldCamera(active: Boolean, cameraGeneration: Long, lens: CameraLens) {
        runOnMain {
            if (closing) return@runOnMain
            activeCameraGeneration = cameraGeneration
            machine.setWorld(active, lens)
            val state = vision.updateCamera(
                active,
                cameraGeneration,
                source = if (active) "camera_capture_state" else "camera_toggle_off",
            )
            if (gotVoiceState && state != null && transport?.sendVisionSessionState(state) != true) {
                recover("VISION_STATE_SEND_FAILED")
                return@runOnMain
            }
            notifyTouchActivity()
            publish()
        }
    }

    // A spoken announcement needs a live connection, a reply-capable phase (LISTENING, THINKING or
    // SPEAKING) and a remaining cap. The counter grows only when sendSay reports success, so a
    // failed send does not use up the cap.
    override fun announce(text: String) {
        runOnMain {
            val normalized = text.trim()
            if (closing || normalized.isEmpty() || !gotVoiceState) return@runOnMain
            if (announceCount >= ANNOUNCE_PER_CALL_LIMIT) return@runOnMain
            val phase = machine.state.phase
            val allowed = phase in setOf(
                AndroidVoiceCallPhase.LISTENING,
                AndroidVoiceCallPhase.THINKING,
                AndroidVoiceCallPhase.SPEAKING,
            )
            if (!allowed) return@runOnMain
            if (transport?.sendSay(normalized) == true) {
                announceCount += 1
            }
        }
    }

    // Trimmed text is sent in any phase. Without a transport it is dropped silently.
    override fun sendUserText(text: String) {
        runOnMain {
            val normalized = text.trim()
            if (closing || normalized.isEmpty()) return@runOnMain
            transport?.sendText(normalized)
        }
    }

    // Re-asserts audio routing and focus on the local engine. A WebRTC transport that owns the
    // hardware has no engine here, so this does nothing then.
    override fun onHostResume() {
        runOnMain {
            if (closing) return@runOnMain
            audio?.ensureAudioRoutingAndFocus()
        }
    }

    // Setting closing first makes isCurrentSession false for every pending callback, and the
    // epochs are bumped as well. The camera-off vision state is sent before disposeConnection
    // closes the transport, as a best effort. The connection epoch is already bumped, so disposal
    // runs without invalidate. Closing encodedPlayer means this instance cannot play again.
    override fun hangUp() {
        runOnMain {
            if (closing) return@runOnMain
            closing = true
            AndroidVoiceCallRuntimeGuard.setVoiceCallActive(false)
            pathMonitor.stop()
            cancelOpeningFallback()
            cancelFallbackDrain()
            cancelUserCaptionDismiss()
            cancelOkiCaptionDismiss()
            cancelReconnectTimers()
            cancelTimbreWatch()
            cancelStatusHintReset()
            cancelAsrPartialThrottle()
            cancelReplyOverloadWatch()
            cancelPendingReplay()
            cancelTheaterOpeningMicRelease()
            reconnectAudioBuffer.clear()
            sessionEpoch += 1
            connectionEpoch += 1
            val state = vision.updateCamera(
                false,
                activeCameraGeneration + 1L,
                source = "hangup",
            )
            if (state != null) transport?.sendVisionSessionState(state)
            machine.end()
            flushTranscript()
            disposeConnection(invalidate = false, stopAudio = true)
            encodedPlayer.close()
            publish()
        }
    }

    override fun close() {
        hangUp()
    }

    // Shared by start and retry. It clears timers, the replay buffer, the timbre monitor, the
    // sequence, the opening and theater flags, and the turn tracking. The dialect returns to the
    // scenario default, and the expression queue restarts for this call and role. announceCount,
    // token and callSessionId are kept.
    private fun resetPerCallState() {
        cancelReconnectTimers()
        cancelTimbreWatch()
        cancelStatusHintReset()
        cancelAsrPartialThrottle()
        cancelReplyOverloadWatch()
        cancelPendingReplay()
        reconnectAudioBuffer.reset()
        timbreMonitor.resetForNewCall()
        capabilitiesReadyForConnection = false
        uplinkSequence.set(0L)
        gotVoiceStateEver = false
        openingCompleted = false
        theaterOpeningMicGateUntilMs = 0L
        theaterFirstTurnCompleted = false
        cancelTheaterOpeningMicRelease()
        activeSessionDialectCode = scenario?.let { AndroidVoiceCallContextContract.resolvedDialectCode(it) }
        machine.setActiveDialectCode(activeSessionDialectCode)
        lastOkiSpeakingAtMs = 0L
        isResuming = false
        serverHasClone = false
        activeServerVoiceMode = ""
        currentOkiTurnId = 0
        activeTimbreTurnId = 0
        pendingQuotaPause = false
        okiTurnInProgress = false
        audioSeenBeforeTurnOpened = false
        okiTurnTextBuffer.setLength(0)
        fastReconnectAttemptIndex = 0
        standbyStartedAtMillis = 0L
        playbackExpressionQueue.start(callSessionId, role.roleId)
        synchronized(noHearWatchLock) {
            voiceNoHearWatch.reset()
        }
    }

    // The callback is installed before start so that the first transition reported by the monitor
    // is handled.
    private fun startPathMonitor() {
        pathMonitor.onTransition = { transition -> handlePathTransition(transition) }
        pathMonitor.start()
    }

    // Ignored before start and in terminal phases. If the path is lost on a call that has been
    // live, recovery starts unless it is already reconnecting or holding. Before the first
    // VoiceState, the voice-state timeout covers a lost path instead. A restored path with an
    // interface change on a live, non-resuming connection triggers recovery. Otherwise a restored
    // path only matters while resuming, holding or reconnecting: it resets the attempt index and
    // cancels timers, then redials at once with a 2.2 s voice-state timeout.
    private fun handlePathTransition(transition: VoicePathTransition) {
        if (!started || closing || machine.state.phase == AndroidVoiceCallPhase.ENDED || machine.state.phase == AndroidVoiceCallPhase.FAILED) return
        if (!transition.satisfied) {
            if (gotVoiceStateEver && machine.state.phase != AndroidVoiceCallPhase.RECONNECTING && !machine.state.isStandbyHold) {
                recover("PATH_UNSATISFIED")
            }
            return
        }
        if (!transition.shouldReconnect) return
        if (gotVoiceState && !isResuming && transition.interfaceChanged) {
            recover("NETWORK_INTERFACE_CHANGED")
            return
        }
        // Only path restoration while resuming, in standby or reconnecting forces a fast reconnect.
        if (!isResuming && !machine.state.isStandbyHold && machine.state.phase != AndroidVoiceCallPhase.RECONNECTING) return
        fastReconnectAttemptIndex = 0
        cancelReconnectTimers()
        val epoch = sessionEpoch
        token?.takeIf { it.isNotBlank() }?.let {
            connect(epoch, it, 2_200L)
        } ?: requestToken(epoch, forceRefresh = false, rejectedToken = null, voiceStateTimeoutMillis = 2_200L)
    }

    // tokenProvider may answer on any thread, so the result is posted to main and dropped if the
    // epoch changed. A non-blank token is cached and used to connect. Otherwise
    // VoiceTokenRecoveryContract chooses what to do from whether the call was ever live, whether
    // the path is up, whether a rejected token was being replaced while online, and the cached
    // token.
    private fun requestToken(
        epoch: Long,
        forceRefresh: Boolean,
        rejectedToken: String?,
        voiceStateTimeoutMillis: Long = INITIAL_VOICE_STATE_TIMEOUT_MILLIS,
    ) {
        Log.d("OKI_VOICE", "requestToken epoch=$epoch, forceRefresh=$forceRefresh")
        tokenProvider.tokenForAuthenticatedRequest(
            forceRefresh = forceRefresh,
            rejectedToken = rejectedToken,
            deviceName = deviceName,
        ) { value ->
            mainHandler.post {
                Log.d("OKI_VOICE", "token received: ${value != null}, isCurrent=${isCurrentSession(epoch)}")
                if (!isCurrentSession(epoch)) return@post
                if (!value.isNullOrBlank()) {
                    token = value
                    connect(epoch, value, voiceStateTimeoutMillis)
                    return@post
                }
                val satisfied = pathMonitor.refreshSatisfied()
                when (
                    VoiceTokenRecoveryContract.onTokenUnavailable(
                        gotVoiceStateEver,
                        satisfied,
                        rejectedToken != null && satisfied,
                        token,
                    )
                ) {
                    // requireNotNull throws if the contract picks this action without a cached
                    // token. The contract must only return it when token is set.
                    VoiceTokenFailureAction.FALLBACK_TO_CACHED_TOKEN -> connect(epoch, requireNotNull(token), voiceStateTimeoutMillis)
                    VoiceTokenFailureAction.ENTER_STANDBY_OR_RETRY -> recover("TOKEN_REFRESH_OFFLINE")
                    // The two user messages separate an online auth failure from the offline case,
                    // using the same path reading that was passed to the contract.
                    VoiceTokenFailureAction.FAIL_TERMINAL_AUTH -> fail(
                        if (satisfied) "登录状态已失效，暂时不能通话。" else "当前未连接网络，请检查网络后重试。",
                    )
                }
            }
        }
    }

    // Replaces any existing connection. The disposal invalidates the previous connection's
    // callbacks but keeps the audio engine running, so capture keeps flowing across a redial. The
    // per-connection flags are cleared again for the new transport.
    private fun connect(epoch: Long, deviceToken: String, voiceStateTimeoutMillis: Long = INITIAL_VOICE_STATE_TIMEOUT_MILLIS) {
        Log.d("OKI_VOICE", "connect called for epoch=$epoch, resuming=$isResuming")
        if (!isCurrentSession(epoch)) return
        disposeConnection(invalidate = true, stopAudio = false)
        capabilitiesReadyForConnection = false
        uplinkSequence.set(0L)
        gotVoiceState = false
        // Read after disposeConnection bumped connectionEpoch, so every callback below is bound to
        // this connection only.
        val generation = connectionEpoch
        val nextTransport = transportFactory()
        (nextTransport as? WebRtcDualTrackTransport)?.let {
            // The weak-network, quota, idle hang-up, legacy fallback and speaking-state hooks
            // exist only on the WebRTC transport. Each hook posts to main and checks the captured
            // epochs.
            it.onWeakNetworkFallback = {
                mainHandler.post {
                    if (isCurrentConnection(epoch, generation)) {
                        setTransientStatusHint(
                            VoiceCallStatusHint(
                                VoiceCallStatusHintKind.WEAK_NETWORK,
                                "网络信号偏弱，已切换稳定语音通道",
                            ),
                            3_500L,
                        )
                    }
                }
            }
            it.onQuotaExceeded = {
                mainHandler.post {
                    if (isCurrentConnection(epoch, generation)) handleQuotaExceededPause()
                }
            }
            // hangUp sets closing and ends the machine, and machine.end(true) then re-ends it with
            // the idle flag before publishing.
            it.onIdleHangup = {
                mainHandler.post {
                    if (isCurrentConnection(epoch, generation)) {
                        hangUp()
                        machine.end(true)
                        publish()
                    }
                }
            }
            // Resets reply tracking, replay readiness, watches and buffered speech. An in-progress
            // reply drops back to LISTENING. The local engine is then started, if missing, through
            // startAudioIfNeeded, which only creates one when the transport does not own the audio
            // hardware.
            it.onLegacyAudioFallback = {
                mainHandler.post {
                    if (isCurrentConnection(epoch, generation)) {
                        okiTurnInProgress = false
                        activeAudioTurn = null
                        replyAudioCompletionGate.clear()
                        capabilitiesReadyForConnection = false
                        cancelReplyOverloadWatch()
                        cancelTimbreWatch()
                        reconnectAudioBuffer.clear()
                        if (machine.state.phase == AndroidVoiceCallPhase.SPEAKING ||
                            machine.state.phase == AndroidVoiceCallPhase.THINKING
                        ) {
                            machine.markListening()
                            publish()
                        }
                        startAudioIfNeeded()
                    }
                }
            }
            // WebRTC 独立音轨：RTC 说话状态驱动 SPEAKING/LISTENING 转换。
            it.onRtcSpeakingStateChanged = { speaking, turnId ->
                mainHandler.post {
                    if (isCurrentConnection(epoch, generation)) {
                        handleRtcSpeakingState(speaking, turnId)
                    }
                }
            }
        }
        transport = nextTransport
        // A freeze error is terminal (fail), not retried, because no context can be built for any
        // attempt.
        val resumeContext = runCatching {
            AndroidVoiceCallContextContract.freeze(profile, role, callSessionId, scenario, applicationContext, activeSessionDialectCode)
        }.getOrElse { e ->
            Log.e("OKI_VOICE", "AndroidVoiceCallContextContract.freeze failed: ${e.message}", e)
            fail("通话上下文无法安全建立。")
            return
        }
        Log.d("OKI_VOICE", "context frozen successfully, calling nextTransport.connect")
        // The timeout is armed before transport.connect, so a connect that never yields VoiceState
        // still reaches recover. A connect that throws reaches recover directly.
        scheduleVoiceStateTimeout(epoch, generation, voiceStateTimeoutMillis)
        runCatching {
            nextTransport.connect(baseUrl, deviceToken, resumeContext, AndroidVoiceCallContextContract.advertisedCapabilities, true, observer(epoch, generation))
            (nextTransport as? WebRtcDualTrackTransport)?.setMediaOutputMuted(machine.state.outputMuted)
            syncEffectiveMicMute()
            // Before the first VoiceState of the call, the audio engine is warmed while the socket
            // handshakes. Failures here stay silent, and startAudioIfNeeded reports them later.
            if (!gotVoiceStateEver)
                prewarmAudioIfPossible()
        }.onFailure { error ->
            Log.e("OKI_VOICE", "nextTransport.connect failed: ${error.message}", error)
            recover("VOICE_CONNECT_INVALID")
        }
    }

    // Each callback posts to main and checks that its session and connection are still current. A
    // clean close before any VoiceState has ever arrived is terminal. Every other close, failure
    // or stall goes through recover. onFailure uses the transport's message as the reason, and
    // recover treats "HTTP_401" and "HTTP_403" as requiring a forced token refresh.
    private fun observer(epoch: Long, generation: Long): VoiceTransportObserver = object : VoiceTransportObserver {
        override fun onDownlink(message: VoiceDownlink) {
            mainHandler.post {
                if (!isCurrentConnection(epoch, generation)) return@post
                accept(message)
            }
        }

        override fun onClosed(clean: Boolean) {
            mainHandler.post {
                if (!isCurrentConnection(epoch, generation) || closing) return@post
                if (clean && !gotVoiceStateEver) {
                    fail("通话已结束。")
                    return@post
                }
                // Authentication failures surface as explicit server_error frames.
                // Clean or abnormal closure is treated as a transport interruption and recovered by redialing.
                recover(if (clean) "VOICE_CLOSED_CLEAN" else "VOICE_CLOSED")
            }
        }

        override fun onFailure(message: String) {
            mainHandler.post {
                if (isCurrentConnection(epoch, generation) && !closing) recover(message)
            }
        }

        override fun onStalled() {
            mainHandler.post {
                if (isCurrentConnection(epoch, generation) && !closing) recover("VOICE_STALLED")
            }
        }
    }

    // Dispatches one downlink frame on the main thread and publishes afterwards. Branches that
    // return early (an ignored Listening, a blank partial, a playback failure) skip that final
    // publish, and some branches publish themselves before it.
    private fun accept(message: VoiceDownlink) {
        when (message) {
            is VoiceDownlink.VoiceState -> acceptVoiceState(message)
            VoiceDownlink.VoiceMessageReady,
            is VoiceDownlink.VoiceMessageError -> Unit
            is VoiceDownlink.RuntimeCapabilities -> {
                // If buffered speech is still waiting after a resume, the replay is brought
                // forward to 50 ms from now, replacing the 250 ms timer.
                capabilitiesReadyForConnection = true
                if (pendingReplaySpeech != null) schedulePacedReplayAfterSettle(50L)
            }
            // Listening is ignored while a reply is in progress (SPEAKING, THINKING or WebRTC
            // speaking) and when the call is already plainly listening. It moves the call to
            // LISTENING from PREPARING, reconnecting, standby, or from listening that shows an
            // error.
            VoiceDownlink.Listening -> {
                openingCompleted = true
                cancelOpeningFallback()
                synchronized(noHearWatchLock) {
                    voiceNoHearWatch.noteServerEcho()
                }
                val phase = machine.state.phase
                val rtcForListening = transport as? WebRtcDualTrackTransport
                val rtcCurrentlySpeaking = rtcForListening?.isRtcSpeaking ?: false
                if (
                    phase == AndroidVoiceCallPhase.SPEAKING ||
                    phase == AndroidVoiceCallPhase.THINKING ||
                    rtcCurrentlySpeaking ||
                    (
                        phase == AndroidVoiceCallPhase.LISTENING &&
                            !machine.state.isStandbyHold &&
                            machine.state.errorMessage == null
                    )
                ) {
                    return
                }
                machine.markListening()
            }
            is VoiceDownlink.ListeningStopped -> {
                // Every server frame that shows the connection is alive calls noteServerEcho under
                // the shared lock.
                synchronized(noHearWatchLock) {
                    voiceNoHearWatch.noteServerEcho()
                }
                machine.markThinking()
            }
            // 远端 ASR 流式识别结果：回复播放中出现用户语音时先清本地播放并通知服务端打断。
            is VoiceDownlink.AsrPartial -> {
                // A blank partial is ignored entirely. A non-blank one counts as barge-in while a
                // reply is playing: local playback is cleared, and a WebRTC transport is told to
                // interrupt the active audio turn, or the local turn counter when no audio turn is
                // known.
                if (message.text.trim().isEmpty()) return
                openingCompleted = true
                cancelOpeningFallback()
                cancelUserCaptionDismiss()
                synchronized(noHearWatchLock) {
                    voiceNoHearWatch.noteServerEcho()
                }
                val rtc = transport as? WebRtcDualTrackTransport
                val shouldInterrupt =
                    machine.state.phase == AndroidVoiceCallPhase.SPEAKING || rtc?.isRtcSpeaking == true
                if (shouldInterrupt) {
                    audio?.clearPlayback()
                    encodedPlayer.clear()
                    rtc?.sendInterrupt(activeAudioTurn ?: currentOkiTurnId, 0)
                }
                publishAsrPartialThrottled(message.text)
            }
            // 远端 ASR final：在 machine.observeAsrFinal 之前清掉上一轮的本地播放状态。
            is VoiceDownlink.AsrFinal -> {
                // A final transcript closes everything left from the previous reply: timers, turn
                // flags, the completion gate, the expression queue and both playback paths.
                // wasSpeaking is read before observeAsrFinal changes the phase.
                openingCompleted = true
                cancelOpeningFallback()
                cancelFallbackDrain()
                cancelUserCaptionDismiss()
                cancelAsrPartialThrottle()
                cancelReplyOverloadWatch()
                cancelTimbreWatch()
                synchronized(noHearWatchLock) {
                    voiceNoHearWatch.noteServerEcho()
                }
                okiTurnInProgress = false
                activeTimbreTurnId = 0
                audioSeenBeforeTurnOpened = false
                replyAudioCompletionGate.clear()
                activeAudioTurn = null
                playbackExpressionQueue.invalidate()
                audio?.clearPlayback()
                encodedPlayer.clear()
                val wasSpeaking = machine.state.phase == AndroidVoiceCallPhase.SPEAKING
                machine.observeAsrFinal(message.text)
                val userFinal = message.text.trim()
                val theaterPrompt = getTheaterRoleplayPrompt()
                // In a theater call, the first real user line closes the opening mic gate for
                // good. The roleplay prompt is re-sent with that line appended only if
                // shouldResendRoleplayPromptOnAsrFinal agrees, which it does not when WebRTC owns
                // the audio hardware.
                if (userFinal.isNotEmpty() &&
                    !theaterPrompt.isNullOrBlank() &&
                    !AndroidVoiceCallContextContract.isInternalVoiceDirective(userFinal)
                ) {
                    // 剧场：第一条正式用户语音视为首轮闭环，解除开场软锁。
                    theaterFirstTurnCompleted = true
                    theaterOpeningMicGateUntilMs = 0L
                    cancelTheaterOpeningMicRelease()
                    syncEffectiveMicMute()
                    if (shouldResendRoleplayPromptOnAsrFinal(userFinal)) {
                        transport?.sendText(
                            theaterPrompt +
                                "\n用户在剧中的接戏台词：「" + userFinal + "」",
                        )
                    }
                }
                // The user's line also reaches the life skills, which may put a card up in the call.
                if (userFinal.isNotEmpty() && !AndroidVoiceCallContextContract.isInternalVoiceDirective(userFinal)) {
                    // Non-empty, non-directive lines also go to the life-skill coordinator. A
                    // theater scenario that is not a kids-academy coach scenario is flagged so the
                    // coordinator can treat it differently.
                    val coordinator = AndroidLifeSkillCoordinator.shared
                    val isNonCoachTheater = scenario != null && !coordinator.isKidsAcademyCoachScenario(scenario.id)
                    coordinator.processVoiceTranscriptTurn(applicationContext, userFinal, profile.profileId, isNonCoachTheater)
                }
                if (wasSpeaking) {
                    // 打断播放时不安排用户字幕消失。
                    cancelUserCaptionDismiss()
                } else {
                    scheduleUserCaptionDismiss(
                        delayMillis = captionHoldDurationMillis(message.text),
                    )
                }
                // A previous reply caption still on screen is removed after 800 ms, which is
                // shorter than its length-based hold.
                if (machine.state.okiCaption.isNotEmpty()) {
                    scheduleOkiCaptionDismiss(delayMillis = 800L)
                }
                flushTranscript()
                publish()
                // Starts the 12.5 s overload watch. If no reply text or audio cancels it and the
                // call is still THINKING, the connection is silently rebuilt.
                armReplyOverloadWatch()
            }
            is VoiceDownlink.ReplyText -> {
                // Reply frames may carry the current dialect code, and only non-blank values
                // update it.
                if (!message.activeDialect.isNullOrBlank()) updateActiveSessionDialect(message.activeDialect)
                openingCompleted = true
                lastOkiSpeakingAtMs = SystemClock.elapsedRealtime()
                synchronized(noHearWatchLock) {
                    voiceNoHearWatch.noteServerEcho()
                }
                cancelOpeningFallback()
                cancelOkiCaptionDismiss()
                cancelReplyOverloadWatch()
                // The first non-empty chunk while no turn is open starts a new local turn. It
                // bumps currentOkiTurnId, clears the text buffer and begins timbre timing. Audio
                // that arrived before this chunk is credited to the new turn at once.
                if (!okiTurnInProgress && message.text.isNotEmpty()) {
                    okiTurnInProgress = true
                    currentOkiTurnId += 1
                    activeTimbreTurnId = currentOkiTurnId
                    okiTurnTextBuffer.setLength(0)
                    timbreMonitor.beginTurn(currentOkiTurnId, SystemClock.elapsedRealtime())
                    if (audioSeenBeforeTurnOpened) {
                        audioSeenBeforeTurnOpened = false
                        timbreMonitor.recordAudioDecoded(currentOkiTurnId, SystemClock.elapsedRealtime())
                    }
                }
                if (message.text.isNotEmpty()) {
                    okiTurnTextBuffer.append(message.text)
                }
                // done closes the turn, whether or not this chunk has text. For example, chunks
                // "Hel", "lo", then an empty done chunk give the text "Hello" for the silence
                // watch.
                if (message.done) {
                    val fullText = okiTurnTextBuffer.toString()
                    val turnId = currentOkiTurnId
                    okiTurnInProgress = false
                    armTimbreSilenceWatchIfNeeded(turnId, fullText)
                }
                machine.observeOkiText(message.text, message.done)
                flushTranscript()
                publish()
            }
            is VoiceDownlink.AudioPcm -> {
                // Reply audio keeps the opening marked done, refreshes the reply stamp and cancels
                // the fallback, caption and overload timers.
                openingCompleted = true
                lastOkiSpeakingAtMs = SystemClock.elapsedRealtime()
                synchronized(noHearWatchLock) {
                    voiceNoHearWatch.noteServerEcho()
                }
                cancelOpeningFallback()
                cancelFallbackDrain()
                cancelOkiCaptionDismiss()
                cancelReplyOverloadWatch()
                recordDecodedAudioForTimbre(message.turn)
                val turn = message.turn
                // Only non-negative turn ids are tracked. A switch to a new turn clears whatever
                // the previous turn left in both players before the gate records audio for it.
                if (turn != null && turn >= 0) {
                    if (turn != activeAudioTurn) {
                        activeAudioTurn = turn
                        // Drop any residual audio state from previous turn.
                        audio?.clearPlayback()
                        encodedPlayer.clear()
                    }
                    replyAudioCompletionGate.receiveAudio(turn)
                }
                // Only 24 kHz PCM is played. Another rate, a missing local engine, or a playPcm16
                // call that does not return true all go to recover.
                if (message.sampleRate != 24_000) {
                    recover("VOICE_PCM_PLAYBACK_FAILED")
                    return
                }
                val playback = audio
                if (playback?.playPcm16(message.pcm, message.sampleRate) != true) {
                    recover("VOICE_PCM_PLAYBACK_FAILED")
                    return
                }
                machine.markSpeaking()
                publish()
            }
            is VoiceDownlink.AudioEncoded -> {
                openingCompleted = true
                lastOkiSpeakingAtMs = SystemClock.elapsedRealtime()
                synchronized(noHearWatchLock) {
                    voiceNoHearWatch.noteServerEcho()
                }
                cancelOpeningFallback()
                cancelFallbackDrain()
                cancelOkiCaptionDismiss()
                cancelReplyOverloadWatch()
                recordDecodedAudioForTimbre(message.turn)
                val turn = message.turn
                if (turn != null && turn >= 0) {
                    if (turn != activeAudioTurn) {
                        activeAudioTurn = turn
                        audio?.clearPlayback()
                        encodedPlayer.clear()
                    }
                    replyAudioCompletionGate.receiveAudio(turn)
                }
                // Encoded audio that the decoder can turn into PCM goes to the local engine
                // without checking the result. Anything else is queued raw in encodedPlayer, and
                // only a refused enqueue triggers recovery.
                val decoded = AndroidVoiceAudioDecoder.decode(message.data)
                if (decoded != null) {
                    audio?.playPcm16(decoded.pcm, decoded.sampleRate)
                } else if (!encodedPlayer.enqueue(message.data, message.mimeType)) {
                    recover("VOICE_ENCODED_PLAYBACK_FAILED")
                    return
                }
                machine.markSpeaking()
                publish()
            }
            is VoiceDownlink.ReplyAudioComplete -> {
                lastOkiSpeakingAtMs = SystemClock.elapsedRealtime()
                synchronized(noHearWatchLock) {
                    voiceNoHearWatch.noteServerEcho()
                }
                // The gate decides whether local playback has already drained, and only then is
                // the reply finished.
                handleReplyAudioComplete(message.turn)
            }
            is VoiceDownlink.StopAudio -> {
                // The server abandoned the reply. A theater opening gate that is still active is
                // closed, because the opening turn is over.
                lastOkiSpeakingAtMs = SystemClock.elapsedRealtime()
                synchronized(noHearWatchLock) {
                    voiceNoHearWatch.noteServerEcho()
                }
                cancelOpeningFallback()
                cancelFallbackDrain()
                okiTurnInProgress = false
                if (!theaterFirstTurnCompleted && theaterOpeningMicGateUntilMs > 0L) {
                    theaterFirstTurnCompleted = true
                    theaterOpeningMicGateUntilMs = 0L
                    cancelTheaterOpeningMicRelease()
                    syncEffectiveMicMute()
                }
                replyAudioCompletionGate.clear()
                // A negative turn id is passed as null when invalidating queued expressions.
                val discardedTurn = message.turn.takeIf { it >= 0 }
                playbackExpressionQueue.invalidate(discardedTurn)
                activeAudioTurn = null
                audio?.clearPlayback()
                encodedPlayer.clear()
                machine.observeStopAudio()
                if (machine.state.okiCaption.isNotEmpty()) {
                    scheduleOkiCaptionDismiss(
                        delayMillis = captionHoldDurationMillis(machine.state.okiCaption),
                    )
                }
                flushTranscript()
                // A quota pause deferred during SPEAKING runs now, after the transcript flush.
                if (pendingQuotaPause) {
                    pendingQuotaPause = false
                    handleQuotaExceededPause()
                }
                publish()
            }
            is VoiceDownlink.NeedFrame -> handleNeedFrame(message)
            is VoiceDownlink.CapabilityActions -> {
                // The accumulator returns the actions ready to forward, and an empty result
                // triggers no callback.
                val actions = capabilityActionAccumulator.accept(message.actions)
                if (actions.isNotEmpty()) onCapabilityActions(actions)
            }
            is VoiceDownlink.BehaviorFrame -> {
                // 新 schema（oki.expression_intent.v2）目前只记录日志；其余帧解析后交给表情播放队列。
                val json = message.raw
                // The v2 expression schema is only logged. Other frames are parsed and played
                // immediately when their turn is not ahead of the active audio turn, or when the
                // call has ended. For example, with activeAudioTurn 3, turn 2 plays at once and
                // turn 4 is queued. With no active turn the comparison uses -1.
                if (json.optString("schema") == "oki.expression_intent.v2") {
                    val face = json.optString("face_semantic").ifBlank { json.optString("expression") }
                    if (face.isNotBlank()) {
                        Log.d("OKI_VOICE", "expression_intent_v2 received: $face")
                    }
                } else {
                    AndroidXiaozhiExpressionFrame.parse(json)?.let { frame ->
                        val immediate = (activeAudioTurn ?: -1) >= frame.turn ||
                            machine.state.phase == AndroidVoiceCallPhase.ENDED
                        playbackExpressionQueue.receive(frame, immediate, role.roleId)
                    }
                }
            }
            VoiceDownlink.Pong -> Unit
            is VoiceDownlink.ServerError -> handleServerError(message.message)
            is VoiceDownlink.Unknown -> {
                // 未知帧若带方言码，同样同步活跃方言。
                if (!message.activeDialect.isNullOrBlank()) {
                    // An unknown frame counts as a server echo only when it carries a dialect
                    // code.
                    synchronized(noHearWatchLock) {
                        voiceNoHearWatch.noteServerEcho()
                    }
                    updateActiveSessionDialect(message.activeDialect)
                }
            }
        }
        publish()
    }

    // Every VoiceState cancels the voice-state timeout and refreshes the clone and mode mirrors.
    // On a connection that already had one, and is not resuming, it is only acknowledged.
    // Otherwise a voice mode is resolved from the clone setting (unless the timbre is degraded),
    // the server's clone availability, the system voice and the role voice. If no mode can be
    // resolved, the call fails.
    private fun acceptVoiceState(message: VoiceDownlink.VoiceState) {
        Log.d("OKI_VOICE", "acceptVoiceState: mode=${message.mode}, engine=${message.engine}, hasClone=${message.hasClone}, got=$gotVoiceState, resuming=$isResuming")
        cancelVoiceStateTimeout()
        serverHasClone = message.hasClone
        activeServerVoiceMode = message.mode
        // 通话中的 voice_state 更新只做确认，不重新走开场流程。
        if (gotVoiceState && !isResuming) {
            Log.d("OKI_VOICE", "acceptVoiceState: mid-call update acknowledged (mode=${message.mode})")
            publish()
            return
        }
        val tx = transport ?: return
        val resolvedCloneMode = voiceSettings.cloneVoiceEnabled &&
            !timbreMonitor.sessionTimbreDegraded
        val mode = AndroidVoiceModeCommand.resolve(
            resolvedCloneMode,
            message.hasClone,
            voiceSettings.systemVoiceId,
            role.voiceId,
        ) ?: run {
            fail("当前角色没有可用音色。")
            return
        }

        // Resume flow. The mode is re-sent and the vision state replayed. The opening is repeated
        // only if it never completed, with a theater script getting an 8 s mic gate. All three
        // sends must succeed, otherwise recovery starts again.
        if (isResuming) {
            isResuming = false
            gotVoiceState = true
            fastReconnectAttemptIndex = 0
            standbyStartedAtMillis = 0L
            cancelReconnectTimers()

            val sentMode = tx.sendMode(mode)
            val vr = tx.sendVisionSessionState(vision.replay("reconnect"))
            val scripted = getTheaterOpeningScript()
            val kickoffSent = if (!openingCompleted) {
                if (!scripted.isNullOrBlank()) {
                    theaterFirstTurnCompleted = false
                    theaterOpeningMicGateUntilMs = SystemClock.elapsedRealtime() + 8_000L
                    syncEffectiveMicMute()
                    scheduleTheaterOpeningMicRelease(8_000L)
                    tx.sendText(scripted)
                } else {
                    tx.sendGreet()
                }
            } else {
                true
            }
            if (sentMode && vr && kickoffSent) {
                // Speech buffered during the outage is drained now. The hint mentions it when
                // there are frames, and the replay waits 50 ms if capabilities are already known,
                // otherwise 250 ms.
                val replay = reconnectAudioBuffer.drainSpeech(SystemClock.elapsedRealtime())
                if (openingCompleted) {
                    machine.markListening()
                } else {
                    machine.markPreparing()
                    scheduleOpeningFallback()
                }
                setTransientStatusHint(
                    VoiceCallStatusHint(
                        VoiceCallStatusHintKind.RECOVERED,
                        if (replay.frames.isNotEmpty()) "通话已恢复，刚才的话已同步" else "通话已恢复",
                    ),
                    RECOVERED_HINT_DURATION_MILLIS,
                )
                startAudioIfNeeded()
                if (replay.frames.isNotEmpty()) {
                    isReplayingBufferedAudio = true
                    pendingReplaySpeech = replay
                    // 能力帧已到则尽快回放，否则稍后回放（能力帧到达时也会重新安排）。
                    if (capabilitiesReadyForConnection) {
                        schedulePacedReplayAfterSettle(50L)
                    } else {
                        schedulePacedReplayAfterSettle(250L)
                    }
                }
                publish()
                return
            }
            recover("VOICE_RECONNECT_COMMAND_FAILED")
            return
        }

        // Initial flow for the first VoiceState of the call. The attempt index and standby clock
        // are reset and the call enters PREPARING.
        gotVoiceStateEver = true
        gotVoiceState = true
        fastReconnectAttemptIndex = 0
        standbyStartedAtMillis = 0L
        machine.markPreparing()

        Log.d("OKI_VOICE", "initial resolved mode: $mode (hasClone=${message.hasClone})")
        val sentMode = tx.sendMode(mode)

        // Always send vision session state on new socket
        val sentVision = tx.sendVisionSessionState(vision.replay("voice_state"))

        // 剧场通话用开场剧本 sendText 开场；否则走 sendGreet。
        val scripted = getTheaterOpeningScript()
        // A theater script opens with a 16 s mic gate, so the user's mic does not cut into the
        // opening. Without a script, a plain greeting is sent.
        val sentGreet = if (!scripted.isNullOrBlank()) {
            // 剧场首轮软锁麦克风。
            theaterFirstTurnCompleted = false
            theaterOpeningMicGateUntilMs = SystemClock.elapsedRealtime() + 16_000L
            syncEffectiveMicMute()
            scheduleTheaterOpeningMicRelease(16_000L)
            tx.sendText(scripted)
        } else {
            tx.sendGreet()
        }

        Log.d("OKI_VOICE", "sendMode=$sentMode, sendVision=$sentVision, sendGreet=$sentGreet")
        // Only if the mode, vision state and opening all went out does the opening fallback start
        // and the local audio engine come up. Otherwise the connection is recovered.
        if (sentMode && sentVision && sentGreet) {
            scheduleOpeningFallback()
            startAudioIfNeeded()
            publish()
        } else {
            recover("VOICE_START_COMMAND_FAILED")
        }
    }

    // After OPENING_FALLBACK_TIMEOUT_MILLIS (8 s), the theater gate is released and the first turn
    // is treated as closed. A call still in PREPARING is forced to LISTENING. The Runnable has no
    // epoch check, and every connection disposal cancels it instead.
    private fun scheduleOpeningFallback() {
        cancelOpeningFallback()
        val runnable = Runnable {
            openingFallbackRunnable = null
            // 开场兜底超时：放开剧场开场软锁；仍停留在 PREPARING 时强制进入 LISTENING。
            theaterFirstTurnCompleted = true
            theaterOpeningMicGateUntilMs = 0L
            cancelTheaterOpeningMicRelease()
            syncEffectiveMicMute()
            if (machine.state.phase == AndroidVoiceCallPhase.PREPARING) {
                Log.d("OKI_VOICE", "openingFallbackRunnable triggered, forcing LISTENING")
                machine.markListening()
                publish()
            }
        }
        mainHandler.postDelayed(runnable, OPENING_FALLBACK_TIMEOUT_MILLIS)
        openingFallbackRunnable = runnable
    }

    // ── 剧场 ASR final 后是否补发角色扮演提示 ─────────────────────────────────
    internal fun shouldResendRoleplayPromptOnAsrFinal(
        trimmedUserFinal: String,
        transport: VoiceCallTransport? = this.transport,
    ): Boolean {
        // Returns true only for a non-empty, non-directive line in a theater call whose transport
        // does not own the audio hardware. The transport parameter defaults to the current
        // connection.
        if (trimmedUserFinal.isEmpty()) return false
        if (getTheaterRoleplayPrompt() == null) return false
        if (AndroidVoiceCallContextContract.isInternalVoiceDirective(trimmedUserFinal)) return false
        val rtcTransport = transport as? WebRtcDualTrackTransport
        if (rtcTransport?.ownsAudioHardware == true) {
            return false
        }
        return true
    }

    // ── 剧场开场 mic 软锁 ──
    internal fun computeEffectiveRtcMicMuted(nowMillis: Long = SystemClock.elapsedRealtime()): Boolean =
        machine.state.micMuted ||
            machine.state.quotaExceeded ||
            isTheaterOpeningMicProtected(nowMillis)

    // Protection holds while the first turn is open, a deadline is set, and now is before it. For
    // example, with a deadline at T+16000 and now at T+5000, computeEffectiveRtcMicMuted reports
    // muted even when the user has unmuted.
    private fun isTheaterOpeningMicProtected(nowMillis: Long = SystemClock.elapsedRealtime()): Boolean =
        !theaterFirstTurnCompleted && theaterOpeningMicGateUntilMs > 0L && nowMillis < theaterOpeningMicGateUntilMs

    // Only a WebRTC transport receives this combined flag. The local engine path applies the same
    // gate inside the capture callback.
    private fun syncEffectiveMicMute() {
        (transport as? WebRtcDualTrackTransport)?.setMediaMicMuted(computeEffectiveRtcMicMuted())
    }

    // The delay is at least 100 ms. When it fires on the same connection, it clears only the
    // deadline. theaterFirstTurnCompleted stays false, but with a 0 deadline the gate no longer
    // applies.
    private fun scheduleTheaterOpeningMicRelease(durationMs: Long) {
        cancelTheaterOpeningMicRelease()
        val expectedSessionEpoch = sessionEpoch
        val expectedConnectionEpoch = connectionEpoch
        val runnable = Runnable {
            theaterOpeningMicReleaseRunnable = null
            if (!isCurrentConnection(expectedSessionEpoch, expectedConnectionEpoch)) return@Runnable
            // 只解除软锁时限，不改 theaterFirstTurnCompleted。
            theaterOpeningMicGateUntilMs = 0L
            syncEffectiveMicMute()
        }
        mainHandler.postDelayed(runnable, durationMs.coerceAtLeast(100L))
        theaterOpeningMicReleaseRunnable = runnable
    }

    private fun cancelTheaterOpeningMicRelease() {
        theaterOpeningMicReleaseRunnable?.let(mainHandler::removeCallbacks)
        theaterOpeningMicReleaseRunnable = null
    }

    private fun cancelOpeningFallback() {
        val runnable = openingFallbackRunnable ?: return
        mainHandler.removeCallbacks(runnable)
        openingFallbackRunnable = null
    }

    // Each engine gets its own level-throttle and log counters. Its capture callback computes the
    // mic level, decides whether each frame is sent, buffered or dropped, feeds the no-hear watch,
    // and posts any UI change back through mainHandler.
    private fun createAudioEngine(): VoiceDuplexAudioEngine {
        var lastLevelPublishedAtMs = 0L
        var capturedFrameIndex = 0L
        return VoiceDuplexAudioEngine(
            context = applicationContext,
            onCapturedFrame = { frame ->
                val phase = machine.state.phase
                val nowMs = SystemClock.elapsedRealtime()
                if (!machine.state.micMuted && !closing) {
                    // The level is published at most every 60 ms, as RMS times 5, clamped to 0..1.
                    // For example, a frame whose samples all sit at 3277 (0.1 of full scale) has
                    // RMS 0.1 and gives level 0.5.
                    if (nowMs - lastLevelPublishedAtMs >= 60L) {
                        lastLevelPublishedAtMs = nowMs
                        val sampleCount = frame.pcm.size / 2
                        if (sampleCount > 0) {
                            var totalSquared = 0.0
                            var index = 0
                            while (index + 1 < frame.pcm.size) {
                                // Samples are 16-bit little-endian. The low byte is masked, and
                                // the high byte keeps its sign once shifted and narrowed with
                                // toShort.
                                val sample = ((frame.pcm[index].toInt() and 0xff) or
                                    (frame.pcm[index + 1].toInt() shl 8)).toShort() / 32768.0
                                totalSquared += sample * sample
                                index += 2
                            }
                            val level = (sqrt(totalSquared / sampleCount) * 5.0).toFloat().coerceIn(0f, 1f)
                            mainHandler.post {
                                if (!closing) {
                                    machine.updateMicLevel(level)
                                    publish()
                                }
                            }
                        }
                    }
                    // During reconnect, resume or standby, every unmuted frame goes to the replay
                    // buffer. Otherwise a frame is sent only on a connection that has VoiceState,
                    // in a post-opening, non-terminal phase, with no replay running and the
                    // theater gate open or expired.
                    if (
                        phase != AndroidVoiceCallPhase.RECONNECTING &&
                        !isResuming &&
                        !machine.state.isStandbyHold
                    ) {
                        if (
                            !isReplayingBufferedAudio &&
                            gotVoiceState &&
                            phase != AndroidVoiceCallPhase.CONNECTING &&
                            phase != AndroidVoiceCallPhase.PREPARING &&
                            phase != AndroidVoiceCallPhase.ENDED &&
                            phase != AndroidVoiceCallPhase.FAILED &&
                            (
                                theaterFirstTurnCompleted ||
                                    theaterOpeningMicGateUntilMs <= 0L ||
                                    nowMs >= theaterOpeningMicGateUntilMs
                                )
                        ) {
                            // The first frame that passes an expired deadline clears it, so later
                            // checks take the cheaper path.
                            if (theaterOpeningMicGateUntilMs > 0L) {
                                theaterOpeningMicGateUntilMs = 0L
                            }
                            // While a reply is playing, the stamp follows the capture clock. The
                            // no-hear watch counts a frame only in LISTENING, with no open turn or
                            // audio, and at least 500 ms after the stamp. For example, if reply
                            // audio last ran at 10.0 s, a frame at 10.3 s is ignored and one at
                            // 10.6 s counts.
                            if (phase == AndroidVoiceCallPhase.SPEAKING || okiTurnInProgress || activeAudioTurn != null) {
                                lastOkiSpeakingAtMs = nowMs
                            }
                            // 回复进行中或结束不足 500ms 时，帧不计入“没听清”检测。
                            val replyActive = !(
                                phase == AndroidVoiceCallPhase.LISTENING &&
                                    !okiTurnInProgress &&
                                    activeAudioTurn == null &&
                                    (lastOkiSpeakingAtMs <= 0L || nowMs - lastOkiSpeakingAtMs >= 500L)
                                )
                            // Voiced frames outside a reply are marked, and tick reports whether
                            // the "didn't catch that" hint should show. Both run under the lock
                            // shared with the main thread's server-echo notes.
                            val shouldPublishNoHear = synchronized(noHearWatchLock) {
                                if (!replyActive && AndroidVoiceNoHearWatch.isVoiced(frame.pcm)) {
                                    voiceNoHearWatch.markVoicedFrame(nowMs / 1000.0, 6)
                                }
                                voiceNoHearWatch.tick(
                                    nowMs / 1000.0,
                                    !machine.state.micMuted && !replyActive,
                                )
                            }
                            // The sent copy carries the next uplink sequence. The buffered copy
                            // keeps its original sequence, because replay re-stamps it.
                            val stamped = frame.copy(
                                sequence = uplinkSequence.incrementAndGet(),
                            )
                            // A failed send only buffers once the call has been live. Before the
                            // first VoiceState, unsent frames are dropped.
                            if (transport?.sendMicFrame(stamped) != true && gotVoiceStateEver) {
                                reconnectAudioBuffer.append(frame, nowMs)
                            }
                            if (shouldPublishNoHear) {
                                mainHandler.post {
                                    if (!closing) {
                                        setTransientStatusHint(
                                            VoiceCallStatusHint(
                                                VoiceCallStatusHintKind.WEAK_NETWORK,
                                                "没太听清，可以靠近一点再说一次",
                                            ),
                                            3_000L,
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        reconnectAudioBuffer.append(frame, nowMs)
                    }
                    // Logs every 50th frame, starting with the first.
                    if (capturedFrameIndex++ % 50L == 0L) {
                        Log.d("OKI_VOICE", "onCapturedFrame #$capturedFrameIndex: phase=$phase, micMuted=${machine.state.micMuted}, buffered=${reconnectAudioBuffer.frameCount}")
                    }
                } else if (nowMs - lastLevelPublishedAtMs >= 120L && machine.state.micLevel > 0f) {
                    // When muted or closing, a non-zero level is set back to 0, at most every 120
                    // ms.
                    lastLevelPublishedAtMs = nowMs
                    mainHandler.post {
                        if (!closing) {
                            machine.updateMicLevel(0f)
                            publish()
                        }
                    }
                }
            },
            onPlaybackSettled = ::handlePlaybackSettled,
        )
    }

    // Same setup as startAudioIfNeeded. A start error here only stops the candidate and leaves
    // audio null, without failing the call.
    private fun prewarmAudioIfPossible() {
        Log.d("OKI_VOICE", "prewarmAudioIfPossible: audio=$audio")
        if (audio != null) return
        // WebRTC 传输自行占用音频硬件时不另建音频引擎。
        if ((transport as? WebRtcDualTrackTransport)?.ownsAudioHardware == true) return
        val candidate = createAudioEngine()
        runCatching {
            candidate.start()
            candidate.setOutputMuted(machine.state.outputMuted)
            audio = candidate
            Log.d("OKI_VOICE", "prewarmAudioIfPossible: audio successfully started")
        }.onFailure { error ->
            Log.e("OKI_VOICE", "prewarmAudioIfPossible: failed to start audio: ${error.message}", error)
            runCatching { candidate.stop() }
        }
    }

    // Creates the engine only when none exists and the transport does not own the audio hardware.
    // A start error stops the candidate and fails the call, because the call cannot capture or
    // play.
    private fun startAudioIfNeeded() {
        Log.d("OKI_VOICE", "startAudioIfNeeded: audio=$audio")
        if (audio != null) return
        // 同 [prewarmAudioIfPossible]。
        if ((transport as? WebRtcDualTrackTransport)?.ownsAudioHardware == true) return
        val candidate = createAudioEngine()
        runCatching {
            candidate.start()
            candidate.setOutputMuted(machine.state.outputMuted)
            audio = candidate
            Log.d("OKI_VOICE", "startAudioIfNeeded: audio successfully started")
        }.onFailure { error ->
            Log.e("OKI_VOICE", "startAudioIfNeeded: failed to start audio: ${error.message}", error)
            runCatching { candidate.stop() }
            fail("麦克风或通话音频无法启动。")
        }
    }

    // READY means local playback had already drained, so the reply is finished now. Otherwise
    // handlePlaybackSettled finishes it later.
    private fun handleReplyAudioComplete(turn: Int) {
        Log.d("OKI_VOICE", "handleReplyAudioComplete turn=$turn, activeTurn=${replyAudioCompletionGate.activeTurn}")
        val outcome = replyAudioCompletionGate.markServerCompleted(turn)
        Log.d("OKI_VOICE", "handleReplyAudioComplete outcome=$outcome")
        if (outcome == ReplyAudioCompletionGate.Outcome.READY) {
            finishPlaybackSettled()
        }
    }

    // 本地播放排空：服务端也已完成则收尾，否则等待服务端完成（带兜底超时）。
    internal fun handlePlaybackSettled() {
        // Called by the engine when playback drains, so it hops to main. With a gated turn, the
        // local drain is marked: READY finishes the reply, and PENDING waits up to 2 s for the
        // server. Audio without a turn id leaves the gate empty, and then SPEAKING alone is enough
        // to finish.
        runOnMain {
            if (closing || !started) return@runOnMain
            val activeTurn = replyAudioCompletionGate.activeTurn
            val serverCompleted = replyAudioCompletionGate.serverCompleted
            val phase = machine.state.phase
            Log.d("OKI_VOICE", "handlePlaybackSettled activeTurn=$activeTurn serverCompleted=$serverCompleted phase=$phase")
            if (replyAudioCompletionGate.activeTurn != null) {
                val outcome = replyAudioCompletionGate.markLocalDrained()
                Log.d("OKI_VOICE", "handlePlaybackSettled outcome=$outcome")
                if (outcome == ReplyAudioCompletionGate.Outcome.READY) {
                    finishPlaybackSettled()
                } else if (outcome == ReplyAudioCompletionGate.Outcome.PENDING) {
                    scheduleFallbackDrain()
                }
            } else if (machine.state.phase == AndroidVoiceCallPhase.SPEAKING) {
                finishPlaybackSettled()
            }
        }
    }

    // Closes the reply. It lifts the theater gate, because a finished reply ends the opening. The
    // reply stamp is refreshed so the 500 ms tail starts now. Gate and audio turn are cleared, and
    // both captions are dismissed after length-based holds. Any deferred quota pause runs before
    // the final publish.
    private fun finishPlaybackSettled() {
        Log.d("OKI_VOICE", "finishPlaybackSettled: reply completed cleanly, schedule bubble dismissal")
        theaterFirstTurnCompleted = true
        theaterOpeningMicGateUntilMs = 0L
        cancelTheaterOpeningMicRelease()
        syncEffectiveMicMute()
        lastOkiSpeakingAtMs = SystemClock.elapsedRealtime()
        synchronized(noHearWatchLock) {
            voiceNoHearWatch.noteServerEcho()
        }
        cancelFallbackDrain()
        replyAudioCompletionGate.clear()
        activeAudioTurn = null
        machine.finishReply()
        if (machine.state.okiCaption.isNotEmpty()) {
            scheduleOkiCaptionDismiss(captionHoldDurationMillis(machine.state.okiCaption))
        }
        if (machine.state.userCaption.isNotEmpty()) {
            scheduleUserCaptionDismiss(captionHoldDurationMillis(machine.state.userCaption))
        }
        flushTranscript()
        if (pendingQuotaPause) {
            pendingQuotaPause = false
            handleQuotaExceededPause()
        }
        publish()
    }

    // 回复播放中先挂起配额暂停，等播放收尾后再执行。
    private fun handleQuotaExceededPause() {
        // The pause waits while a reply is playing, and StopAudio or finishPlaybackSettled replay
        // it. Otherwise the quota flag is set before pauseForQuotaExhausted, so unmuting is
        // refused while paused.
        if (machine.state.phase == AndroidVoiceCallPhase.SPEAKING) {
            pendingQuotaPause = true
            return
        }
        machine.setQuotaExceeded(true)
        pauseForQuotaExhausted()
    }

    // WebRTC 路径：true → 进入 SPEAKING；false 且正在 SPEAKING → finishPlaybackSettled。
    private fun handleRtcSpeakingState(speaking: Boolean, turnId: Int) {
        // Speaking start also completes the opening and records the WebRTC turn as the active
        // audio turn. Speaking end finishes the reply only if the call is still SPEAKING.
        if (speaking) {
            openingCompleted = true
            cancelOpeningFallback()
            lastOkiSpeakingAtMs = SystemClock.elapsedRealtime()
            activeAudioTurn = turnId
            machine.markSpeaking()
            publish()
        } else {
            if (machine.state.phase == AndroidVoiceCallPhase.SPEAKING) {
                finishPlaybackSettled()
            }
        }
    }

    // 用户操作时通知 WebRTC 传输有触摸活动。
    fun notifyTouchActivity() {
        (transport as? WebRtcDualTrackTransport)?.sendTouchActivity()
    }

    // Holds a caption 130 ms per trimmed character, clamped to 1.6–4 s. For example, 5 characters
    // give 650 ms, raised to 1600. 20 give 2600. 40 give 5200, capped at 4000.
    private fun captionHoldDurationMillis(text: String): Long {
        val charCount = text.trim().length.toLong()
        val estimate = charCount * 130L
        return estimate.coerceIn(1_600L, 4_000L)
    }

    // Caption timers carry no epoch check. disposeConnection, hangUp and the offline cutoff cancel
    // them instead.
    private fun scheduleUserCaptionDismiss(delayMillis: Long) {
        cancelUserCaptionDismiss()
        val runnable = Runnable {
            userCaptionDismissRunnable = null
            machine.clearUserCaption()
            publish()
        }
        mainHandler.postDelayed(runnable, delayMillis)
        userCaptionDismissRunnable = runnable
    }

    private fun cancelUserCaptionDismiss() {
        val runnable = userCaptionDismissRunnable ?: return
        mainHandler.removeCallbacks(runnable)
        userCaptionDismissRunnable = null
    }

    private fun scheduleOkiCaptionDismiss(delayMillis: Long) {
        cancelOkiCaptionDismiss()
        val runnable = Runnable {
            okiCaptionDismissRunnable = null
            machine.clearOkiCaption()
            publish()
        }
        mainHandler.postDelayed(runnable, delayMillis)
        okiCaptionDismissRunnable = runnable
    }

    private fun cancelOkiCaptionDismiss() {
        val runnable = okiCaptionDismissRunnable ?: return
        mainHandler.removeCallbacks(runnable)
        okiCaptionDismissRunnable = null
    }

    // Covers a missing ReplyAudioComplete. After 2 s, the reply is force-finished if the call is
    // still SPEAKING.
    private fun scheduleFallbackDrain() {
        cancelFallbackDrain()
        val runnable = Runnable {
            fallbackDrainRunnable = null
            if (machine.state.phase == AndroidVoiceCallPhase.SPEAKING) {
                Log.w("OKI_VOICE", "fallbackDrainRunnable expired: server reply_audio_complete missing, forcing finish")
                finishPlaybackSettled()
            }
        }
        mainHandler.postDelayed(runnable, 2_000L)
        fallbackDrainRunnable = runnable
    }

    private fun cancelFallbackDrain() {
        val runnable = fallbackDrainRunnable ?: return
        mainHandler.removeCallbacks(runnable)
        fallbackDrainRunnable = null
    }

    // Every request is answered. An empty frame is sent when the vision generation is rejected, no
    // provider is set, or the request id is missing. The capture result is dropped if the
    // connection or vision generation changed while waiting. A frame from a different camera
    // generation than the one active at request time is sent as empty.
    private fun handleNeedFrame(message: VoiceDownlink.NeedFrame) {
        val provider = worldFrameProvider
        val cameraGeneration = activeCameraGeneration
        if (!vision.accepts(message.sessionGeneration) || provider == null || message.requestId.isNullOrBlank()) {
            sendVisionFrame(message, null)
            return
        }
        val requestedVision = vision.generation
        val epoch = sessionEpoch
        val generation = connectionEpoch
        provider.captureFrame(cameraGeneration) { frame ->
            mainHandler.post {
                if (!isCurrentConnection(epoch, generation) ||
                    !vision.accepts(message.sessionGeneration) ||
                    vision.generation != requestedVision
                ) return@post
                sendVisionFrame(message, frame?.takeIf { it.cameraGeneration == cameraGeneration })
            }
        }
    }

    private fun sendVisionFrame(
        message: VoiceDownlink.NeedFrame,
        frame: AndroidWorldCameraFrame?,
    ) {
        // Frame age in microseconds, never negative. For example, a frame captured 40 ms ago
        // reports 40000.
        val nowNanos = SystemClock.elapsedRealtimeNanos()
        val payload = VisionFrameUplink.payload(
            frame?.imageDataUrl,
            message.requestId,
            message.sessionGeneration,
            frame?.let {
                (nowNanos - it.capturedAtNanos).coerceAtLeast(0L) / 1_000L
            },
            frame?.lens,
            frame?.mirrored,
            frame?.pixelWidth,
            frame?.pixelHeight,
        )
        if (transport?.sendVisionFrame(payload) != true) recover("VISION_FRAME_SEND_FAILED")
    }

    // The checks run in order. A quota signal pauses the call. Terminal auth tags report the
    // rejection to the token provider, invalidate the session and fail the call. Voice-switch
    // errors are only logged. Everything else keeps the call alive with a 3.5 s hint.
    private fun handleServerError(message: String) {
        val tag = message.trim()
        if (AndroidCompanionQuotaPolicy.isVoiceQuotaExceededSignal(tag)) {
            pauseForQuotaExhausted()
            return
        }
        if (tag in TERMINAL_AUTH_CODES) {
            tokenProvider.handleAuthenticatedRejection(tag)
            onSessionInvalidated()
            fail("账号已在其他设备登录，本次通话已结束。")
            return
        }
        if (tag.contains("音色切换失败")) {
            Log.w("OKI_VOICE", "Non-fatal voice switch server error ignored: $tag")
            return
        }
        // 其他服务端错误不结束通话，只显示短暂提示。
        Log.w("OKI_VOICE", "Non-auth server error ignored to keep call alive: $tag")
        setTransientStatusHint(
            VoiceCallStatusHint(
                VoiceCallStatusHintKind.WEAK_NETWORK,
                "刚才语音开小差了，你可以继续说",
            ),
            3_500L,
        )
    }

    // No-op while closing, ended, failed or quota-paused. Reply tracking is dropped and the
    // connection invalidated. Audio keeps running only for a call that has been live, so capture
    // keeps filling the replay buffer because isResuming is set.
    private fun recover(reason: String) {
        if (closing || machine.state.phase in setOf(AndroidVoiceCallPhase.ENDED, AndroidVoiceCallPhase.FAILED, AndroidVoiceCallPhase.QUOTA_PAUSED)) return
        val existingToken = token
        // Only the HTTP_401 and HTTP_403 reasons force a token refresh, and only then is the old
        // token passed on as rejected.
        val forceRefresh = reason == "HTTP_401" || reason == "HTTP_403"
        val expectedEpoch = sessionEpoch
        val satisfied = pathMonitor.refreshSatisfied()
        isResuming = gotVoiceStateEver
        okiTurnInProgress = false
        activeAudioTurn = null
        replyAudioCompletionGate.clear()
        disposeConnection(invalidate = true, stopAudio = !gotVoiceStateEver)
        // Before the first VoiceState, the call fails once all fast attempts are used.
        if (!gotVoiceStateEver && fastReconnectAttemptIndex >= VoiceReconnectPolicy.attempts.size) {
            fail("通话连接未能建立，请检查网络后重试。")
            return
        }
        // Fast attempts are used before the call is live, whatever the path state, and after it
        // only while the path is up. Each recover consumes one policy entry and applies its delay,
        // its token-refresh flag and its voice-state timeout. A live call shows RECONNECTING with
        // the attempt number.
        if ((!gotVoiceStateEver || satisfied) && fastReconnectAttemptIndex < VoiceReconnectPolicy.attempts.size) {
            val attempt = VoiceReconnectPolicy.attempts[fastReconnectAttemptIndex]
            fastReconnectAttemptIndex += 1
            val needTokenRefresh = forceRefresh || attempt.forceTokenRefresh
            val rejectedToken = existingToken.takeIf { forceRefresh }
            if (gotVoiceStateEver) {
                machine.markReconnecting(fastReconnectAttemptIndex)
                machine.setStatusHint(
                    VoiceCallStatusHint(
                        VoiceCallStatusHintKind.RECONNECTING_MIC_LIVE,
                        "网络重连中，录音保持中",
                    ),
                )
                publish()
            }
            cancelReconnectTimers()
            val runnable = Runnable {
                reconnectRunnable = null
                if (!isCurrentSession(expectedEpoch)) return@Runnable
                if (needTokenRefresh) {
                    requestToken(expectedEpoch, forceRefresh = true, rejectedToken = rejectedToken, voiceStateTimeoutMillis = attempt.voiceStateTimeoutMillis)
                } else {
                    val cached = token
                    if (!cached.isNullOrBlank()) connect(expectedEpoch, cached, attempt.voiceStateTimeoutMillis)
                    else requestToken(expectedEpoch, forceRefresh = false, rejectedToken = null, voiceStateTimeoutMillis = attempt.voiceStateTimeoutMillis)
                }
            }
            mainHandler.postDelayed(runnable, attempt.delayMillis)
            reconnectRunnable = runnable
            return
        }

        // 快速重连用尽或网络不可用：进入待机保持，离线超过 90s 结束通话。
        val now = SystemClock.elapsedRealtime()
        // Standby only happens for calls that have been live. The clock starts at the first entry
        // and is not reset by later recover calls, so the cutoff measures total time offline. For
        // example, 12345 ms shows as 12 seconds held.
        var standbyStart = standbyStartedAtMillis
        if (standbyStart == 0L) {
            standbyStartedAtMillis = now
            standbyStart = now
        }
        val elapsedMillis = (now - standbyStart).coerceAtLeast(0L)
        if (elapsedMillis >= VoiceReconnectPolicy.SOFT_STANDBY_CUTOFF_MILLIS) {
            endDueToOfflineCutoff()
            return
        }
        val holdReason = if (satisfied) "正在恢复通话，录音保持中…" else "网络暂断，保持通话等待恢复…"
        machine.markStandbyHold((elapsedMillis / 1_000L).toInt(), holdReason)
        publish()
        cancelReconnectTimers()
        // Standby polls every 2 s when the path is up and every 0.5 s when it is not. When the
        // path is up, a token is requested with a 2.5 s timeout. When it is not, recover runs
        // again and comes back to standby.
        val delayMs = if (satisfied) 2_000L else 500L
        val runnable = Runnable {
            reconnectRunnable = null
            if (!isCurrentSession(expectedEpoch)) return@Runnable
            if ((SystemClock.elapsedRealtime() - standbyStartedAtMillis).coerceAtLeast(0L) >= VoiceReconnectPolicy.SOFT_STANDBY_CUTOFF_MILLIS) {
                endDueToOfflineCutoff()
                return@Runnable
            }
            if (pathMonitor.refreshSatisfied()) {
                requestToken(expectedEpoch, forceRefresh = forceRefresh, rejectedToken = existingToken.takeIf { forceRefresh }, voiceStateTimeoutMillis = 2_500L)
            } else {
                recover("PATH_UNSATISFIED")
            }
        }
        mainHandler.postDelayed(runnable, delayMs)
        reconnectRunnable = runnable
    }

    // Clone audio is expected only when the user enabled it, the server has a clone, the session
    // timbre is not degraded, and the server mode is not "system".
    private fun isCloneVoiceExpectedNow(): Boolean = voiceSettings.cloneVoiceEnabled &&
        serverHasClone &&
        !timbreMonitor.sessionTimbreDegraded &&
        activeServerVoiceMode != "system"

    // Any decoded audio cancels a pending silence watch. It is credited to the open timbre turn,
    // or remembered for the next opened turn.
    private fun recordDecodedAudioForTimbre(turn: Int?) {
        val nowMs = SystemClock.elapsedRealtime()
        cancelTimbreWatch()
        if (activeTimbreTurnId > 0) {
            timbreMonitor.recordAudioDecoded(activeTimbreTurnId, nowMs)
            return
        }
        audioSeenBeforeTurnOpened = true
    }

    // Armed after a reply's text completes, only if the text is non-empty, the turn id is
    // positive, clone audio is expected and no audio was decoded for the turn. The delay comes
    // from the monitor, and the check is dropped if the connection changes.
    private fun armTimbreSilenceWatchIfNeeded(turnId: Int, fullText: String) {
        val trimmed = fullText.trim()
        if (trimmed.isEmpty()) return
        if (turnId <= 0) return
        if (!isCloneVoiceExpectedNow()) return
        if (timbreMonitor.hasDecodedAudio(turnId)) return
        cancelTimbreWatch()
        val timeoutMs = timbreMonitor.getAdaptiveTimeoutMillis()
        val expectedSessionEpoch = sessionEpoch
        val expectedConnectionEpoch = connectionEpoch
        val runnable = Runnable {
            timbreWatchRunnable = null
            if (!isCurrentConnection(expectedSessionEpoch, expectedConnectionEpoch)) return@Runnable
            evaluateSilentTurnForTimbreFallback(turnId = turnId, fullText = trimmed)
        }
        mainHandler.postDelayed(runnable, timeoutMs)
        timbreWatchRunnable = runnable
    }

    // On DegradeAndReplay, the session switches to the system voice. Leftover audio is cleared and
    // the degradation shown. A non-clone mode is sent, and the turn's text is re-spoken through
    // sendSay if the announce cap still allows it.
    private fun evaluateSilentTurnForTimbreFallback(turnId: Int, fullText: String) {
        when (val outcome = timbreMonitor.evaluateSilentTurn(
            turnId,
            fullText,
            isCloneVoiceExpectedNow(),
        )) {
            is VoiceTimbreHealthMonitor.EvaluationOutcome.Healthy,
            is VoiceTimbreHealthMonitor.EvaluationOutcome.SilentTurnRecorded -> Unit
            is VoiceTimbreHealthMonitor.EvaluationOutcome.DegradeAndReplay -> {
                activeServerVoiceMode = "system"
                replyAudioCompletionGate.clear()
                activeAudioTurn = null
                audio?.clearPlayback()
                encodedPlayer.clear()
                machine.setSessionTimbreDegraded(true)
                setTransientStatusHint(
                    VoiceCallStatusHint(
                        VoiceCallStatusHintKind.TIMBRE_DEGRADED,
                        "专属音色暂时开小差，已切标准音色",
                    ),
                    TIMBRE_HINT_DURATION_MILLIS,
                )
                val target = AndroidVoiceModeCommand.resolve(
                    false,
                    false,
                    voiceSettings.systemVoiceId,
                    role.voiceId,
                )
                if (target != null) {
                    transport?.sendMode(target)
                }
                val replayText = outcome.text
                if (replayText.isNotEmpty() && announceCount < ANNOUNCE_PER_CALL_LIMIT) {
                    val sent = transport?.sendSay(replayText) == true
                    if (sent) announceCount += 1
                }
                publish()
            }
        }
    }

    // The hint is cleared after at least 500 ms, and only if it is still the one shown, so a newer
    // hint is not wiped. The session-epoch check lets it outlive reconnects within the same
    // session.
    private fun setTransientStatusHint(hint: VoiceCallStatusHint, durationMillis: Long) {
        cancelStatusHintReset()
        machine.setStatusHint(hint)
        publish()
        val expectedSessionEpoch = sessionEpoch
        val runnable = Runnable {
            statusHintResetRunnable = null
            if (isCurrentSession(expectedSessionEpoch) && machine.state.statusHint == hint) {
                machine.setStatusHint(null)
                publish()
            }
        }
        mainHandler.postDelayed(runnable, durationMillis.coerceAtLeast(500L))
        statusHintResetRunnable = runnable
    }

    // Bound to one connection. If VoiceState has not arrived by the deadline, recover runs with
    // VOICE_STATE_TIMEOUT.
    private fun scheduleVoiceStateTimeout(epoch: Long, generation: Long, timeoutMillis: Long) {
        cancelVoiceStateTimeout()
        val runnable = Runnable {
            voiceStateTimeoutRunnable = null
            if (isCurrentConnection(epoch, generation) && !gotVoiceState) {
                recover("VOICE_STATE_TIMEOUT")
            }
        }
        mainHandler.postDelayed(runnable, timeoutMillis)
        voiceStateTimeoutRunnable = runnable
    }

    private fun cancelVoiceStateTimeout() {
        voiceStateTimeoutRunnable?.let(mainHandler::removeCallbacks)
        voiceStateTimeoutRunnable = null
    }

    // Also cancels the voice-state timeout, so the two timers are always stopped together.
    private fun cancelReconnectTimers() {
        cancelVoiceStateTimeout()
        reconnectRunnable?.let(mainHandler::removeCallbacks)
        reconnectRunnable = null
    }

    private fun cancelTimbreWatch() {
        timbreWatchRunnable?.let(mainHandler::removeCallbacks)
        timbreWatchRunnable = null
    }

    private fun cancelStatusHintReset() {
        statusHintResetRunnable?.let(mainHandler::removeCallbacks)
        statusHintResetRunnable = null
    }

    // At most one partial is published per 90 ms, and later text replaces the pending one. For
    // example: a partial at t=0 is published. One at t=30 is stored with a flush at t=90. One at
    // t=60 replaces it without a new timer, and t=90 publishes the t=60 text. The delay is at
    // least 16 ms.
    private fun publishAsrPartialThrottled(text: String) {
        val nowMs = SystemClock.elapsedRealtime()
        val elapsed = nowMs - lastAsrPartialPublishedAtMs
        if (elapsed >= ASR_PARTIAL_THROTTLE_MILLIS) {
            cancelAsrPartialThrottle()
            lastAsrPartialPublishedAtMs = nowMs
            machine.observeAsrPartial(text)
            publish()
            return
        }
        pendingAsrPartialText = text
        if (asrPartialFlushRunnable != null) return
        val expectedSessionEpoch = sessionEpoch
        val expectedConnectionEpoch = connectionEpoch
        val delayMs = (ASR_PARTIAL_THROTTLE_MILLIS - elapsed).coerceAtLeast(16L)
        val runnable = Runnable {
            asrPartialFlushRunnable = null
            val pending = pendingAsrPartialText ?: return@Runnable
            pendingAsrPartialText = null
            if (!isCurrentConnection(expectedSessionEpoch, expectedConnectionEpoch)) return@Runnable
            lastAsrPartialPublishedAtMs = SystemClock.elapsedRealtime()
            machine.observeAsrPartial(pending)
            publish()
        }
        mainHandler.postDelayed(runnable, delayMs)
        asrPartialFlushRunnable = runnable
    }

    private fun cancelAsrPartialThrottle() {
        asrPartialFlushRunnable?.let(mainHandler::removeCallbacks)
        asrPartialFlushRunnable = null
        pendingAsrPartialText = null
    }

    // 12.5 s after a final transcript, a call that is still THINKING on the same connection is
    // rebuilt silently.
    private fun armReplyOverloadWatch() {
        cancelReplyOverloadWatch()
        val expectedSessionEpoch = sessionEpoch
        val expectedConnectionEpoch = connectionEpoch
        val runnable = Runnable {
            replyOverloadWatchRunnable = null
            if (!isCurrentConnection(expectedSessionEpoch, expectedConnectionEpoch)) return@Runnable
            if (machine.state.phase != AndroidVoiceCallPhase.THINKING) return@Runnable
            recoverSilentForContextReset()
        }
        mainHandler.postDelayed(runnable, REPLY_OVERLOAD_TIMEOUT_MILLIS)
        replyOverloadWatchRunnable = runnable
    }

    private fun cancelReplyOverloadWatch() {
        replyOverloadWatchRunnable?.let(mainHandler::removeCallbacks)
        replyOverloadWatchRunnable = null
    }

    // Rebuilds the connection through the resume flow. A live mode and vision replay follow, and
    // no greeting is sent once the opening completed. Audio is kept, a 5 s voice-state timeout is
    // used, and the attempt index and phase stay untouched.
    private fun recoverSilentForContextReset() {
        if (closing ||
            machine.state.phase == AndroidVoiceCallPhase.ENDED ||
            machine.state.phase == AndroidVoiceCallPhase.FAILED
        ) return
        val epoch = sessionEpoch
        isResuming = true
        disposeConnection(invalidate = true, stopAudio = false)
        setTransientStatusHint(
            VoiceCallStatusHint(VoiceCallStatusHintKind.WEAK_NETWORK, "对话较长，正在为你顺畅衔接…"),
            3_000L,
        )
        token?.takeIf { it.isNotBlank() }
            ?.let { connect(epoch, it, 5_000L) }
            ?: requestToken(epoch, forceRefresh = false, rejectedToken = null, voiceStateTimeoutMillis = 5_000L)
    }

    // Passing false keeps the pending speech and its flag, so a replay can be rescheduled without
    // losing it.
    private fun cancelPendingReplay(clearPendingSpeech: Boolean = true) {
        replayRunnable?.let(mainHandler::removeCallbacks)
        replayRunnable = null
        if (clearPendingSpeech) {
            pendingReplaySpeech = null
            isReplayingBufferedAudio = false
        }
    }

    // When the timer fires, the pending speech is taken. The replay is abandoned if the connection
    // changed, a new resume began, or there is nothing to send. The session check uses the epoch
    // current at run time, so here it only rejects a closing session.
    private fun schedulePacedReplayAfterSettle(delayMillis: Long) {
        cancelPendingReplay(clearPendingSpeech = false)
        val expectedConnectionEpoch = connectionEpoch
        val runnable = Runnable {
            replayRunnable = null
            val target = pendingReplaySpeech
            pendingReplaySpeech = null
            if (!isCurrentConnection(sessionEpoch, expectedConnectionEpoch) ||
                isResuming ||
                target == null ||
                target.frames.isEmpty()
            ) {
                isReplayingBufferedAudio = false
                return@Runnable
            }
            startPacedReplay(expectedConnectionEpoch, target)
        }
        mainHandler.postDelayed(runnable, delayMillis)
        replayRunnable = runnable
    }

    private fun startPacedReplay(
        expectedConnectionEpoch: Long,
        drained: VoiceReconnectAudioBuffer.DrainedSpeech,
    ) {
        val originalFrames = drained.frames.toMutableList()
        val sampleRate = originalFrames.firstOrNull()?.sampleRate?.coerceAtLeast(1) ?: 16_000
        // 尾部静音不足 600ms 时补 20ms 静音帧（最多 30 帧）。
        val trailingSilenceMillis = drained.trailingSilenceMillis
        // The replay is padded with 20 ms silent frames of 640 bytes until at least 600 ms of
        // trailing silence, at most 30 frames. For example, 250 ms of silence needs 350 ms:
        // (350+19)/20 = 18 frames. At 16 kHz, 320 samples last 20000 µs.
        var padFramesCount = 0
        if (trailingSilenceMillis < 600L) {
            val diffMillis = (600L - trailingSilenceMillis).coerceAtLeast(0L)
            val needFrames = ((diffMillis + 19L) / 20L).toInt().coerceIn(0, 30)
            padFramesCount = needFrames
            val silentPcm = ByteArray(640)
            var padSequence = (originalFrames.lastOrNull()?.sequence ?: 0L) + 1L
            var padStartUs = originalFrames.lastOrNull()?.captureEndUs ?: 0L
            val silentDurationUs = 320_000_000L / sampleRate
            for (i in 0 until needFrames) {
                val padEndUs = padStartUs + silentDurationUs
                originalFrames.add(VoiceCapturedAudioFrame(silentPcm, padSequence, padStartUs, padEndUs, sampleRate))
                padStartUs = padEndUs
                padSequence += 1L
            }
        }
        // 重新打时间戳：整段音频的结束时刻对齐到按批次节奏回放完成的时刻。
        val totalDelayUs = (originalFrames.size + 1).let { (it / 2) * 25_000L }
        // The replay is re-timed so the last frame ends when batched sending ends. The delay is
        // ((n+1)/2)*25 ms. For example, 50 frames of 20 ms last 1000000 µs with a delay of 625000
        // µs, so the origin is now minus 375000 µs, clamped to at least 1.
        var totalDurationUs = 0L
        for (frame in originalFrames) {
            totalDurationUs += (frame.pcm.size / 2L) * 1_000_000L / frame.sampleRate.coerceAtLeast(1)
        }
        var originUs = ((SystemClock.elapsedRealtimeNanos() / 1_000L) + totalDelayUs - totalDurationUs).coerceAtLeast(1L)
        val packets = originalFrames.map { frame ->
            val durationUs = (frame.pcm.size / 2L) * 1_000_000L / frame.sampleRate.coerceAtLeast(1)
            val endUs = originUs + durationUs
            VoiceCapturedAudioFrame(
                frame.pcm,
                uplinkSequence.incrementAndGet(),
                originUs,
                endUs,
                frame.sampleRate,
            ).also { originUs = endUs }
        }
        var cursor = 0
        var sent = 0
        val batchSize = 2
        val gapMillis = 25L
        // Sends two frames per run and reposts itself every 25 ms. It stops on a connection
        // change, resume or close. A failed send abandons the remaining frames, and either way the
        // replay flags are cleared.
        val replay = object : Runnable {
            override fun run() {
                if (!isCurrentConnection(sessionEpoch, expectedConnectionEpoch) || isResuming || closing) {
                    replayRunnable = null
                    isReplayingBufferedAudio = false
                    return
                }
                val end = minOf(cursor + batchSize, packets.size)
                var failed = false
                while (cursor < end) {
                    val wrote = transport?.sendMicFrame(packets[cursor]) == true
                    if (!wrote) {
                        failed = true
                        break
                    }
                    sent += 1
                    cursor += 1
                }
                if (!failed && cursor < packets.size) {
                    mainHandler.postDelayed(this, gapMillis)
                    return
                }
                replayRunnable = null
                isReplayingBufferedAudio = false
                Log.d("OKI_VOICE", "replayed buffered speech frames=$sent/${packets.size}, padFrames=$padFramesCount")
            }
        }
        replayRunnable = replay
        replay.run()
    }

    // Ends the call like hangUp, but marks the offline cutoff instead of a plain end and sends no
    // camera-off state.
    private fun endDueToOfflineCutoff() {
        if (closing || machine.state.phase == AndroidVoiceCallPhase.ENDED) return
        closing = true
        // 离线超时结束等同挂断，释放全局 guard。
        AndroidVoiceCallRuntimeGuard.setVoiceCallActive(false)
        pathMonitor.stop()
        cancelOpeningFallback()
        cancelFallbackDrain()
        cancelUserCaptionDismiss()
        cancelOkiCaptionDismiss()
        cancelReconnectTimers()
        cancelTimbreWatch()
        cancelStatusHintReset()
        cancelAsrPartialThrottle()
        cancelReplyOverloadWatch()
        cancelPendingReplay()
        reconnectAudioBuffer.clear()
        sessionEpoch += 1
        connectionEpoch += 1
        machine.markOfflineCutoffEnded("网络一直未恢复，已为你结束通话")
        flushTranscript()
        disposeConnection(invalidate = false, stopAudio = true)
        encodedPlayer.close()
        publish()
    }

    // Ends the attempt in FAILED. It does not set closing, so retry can restart the call on this
    // instance.
    private fun fail(message: String) {
        if (closing || machine.state.phase == AndroidVoiceCallPhase.ENDED) return
        // 错误兜底结束通话，会话已终结。
        AndroidVoiceCallRuntimeGuard.setVoiceCallActive(false)
        pathMonitor.stop()
        cancelReconnectTimers()
        cancelTimbreWatch()
        cancelStatusHintReset()
        cancelAsrPartialThrottle()
        cancelReplyOverloadWatch()
        cancelPendingReplay()
        reconnectAudioBuffer.clear()
        machine.fail(message)
        flushTranscript()
        disposeConnection(invalidate = true, stopAudio = true)
        publish()
    }

    // Ready turns join the pending list, and the whole list is appended at once. A failed append
    // keeps everything and shows the notice on every failed flush.
    private fun flushTranscript() {
        val turns = machine.takeReadyTranscriptTurns()
        pendingTranscriptTurns += turns
        if (pendingTranscriptTurns.isEmpty()) return

        // 保存失败时保留待写入的轮次，下次再试。
        if (AndroidVoiceTranscriptArchive.append(transcriptStore, pendingTranscriptTurns)) {
            pendingTranscriptTurns.clear()
            return
        }
        onNotice("通话文字暂未安全保存，挂断前会继续重试。")
    }

    // With invalidate, bumping connectionEpoch makes callbacks from the closing transport drop
    // themselves. All per-connection timers, the replay and the reply gate are cleared. Reconnect
    // and status-hint timers stay. The local engine survives unless stopAudio is true.
    private fun disposeConnection(invalidate: Boolean, stopAudio: Boolean) {
        if (invalidate) connectionEpoch += 1
        cancelPendingReplay()
        capabilitiesReadyForConnection = false
        uplinkSequence.set(0L)
        cancelOpeningFallback()
        cancelFallbackDrain()
        cancelUserCaptionDismiss()
        cancelOkiCaptionDismiss()
        cancelVoiceStateTimeout()
        cancelTimbreWatch()
        cancelAsrPartialThrottle()
        cancelReplyOverloadWatch()
        replyAudioCompletionGate.clear()
        gotVoiceState = false
        activeAudioTurn = null
        transport?.close()
        transport = null
        if (stopAudio) {
            audio?.stop()
            audio = null
        }
        encodedPlayer.clear()
    }

    private fun publish() {
        onState(machine.state)
    }

    // Runs inline on the main looper, and posts otherwise, so callers never block on the handler.
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
    }

    // closing makes every session and connection check fail, whatever the epochs hold.
    private fun isCurrentSession(epoch: Long): Boolean = !closing && sessionEpoch == epoch

    private fun isCurrentConnection(epoch: Long, generation: Long): Boolean =
        isCurrentSession(epoch) && connectionEpoch == generation

    companion object {
        /**
         * Server error tags that end the call as a lost device session instead of a transient
         * error.
         */
        private val TERMINAL_AUTH_CODES = setOf(
            "DEVICE_AUTH_MISSING",
            "DEVICE_BINDING_REVOKED",
            "ACCOUNT_SESSION_REPLACED",
        )

        private const val OPENING_FALLBACK_TIMEOUT_MILLIS = 8_000L
        private const val INITIAL_VOICE_STATE_TIMEOUT_MILLIS = 5_000L
        private const val RECOVERED_HINT_DURATION_MILLIS = 3_000L
        private const val TIMBRE_HINT_DURATION_MILLIS = 4_500L
        private const val REPLY_OVERLOAD_TIMEOUT_MILLIS = 12_500L
        /**
         * ASR partial publish interval used by publishAsrPartialThrottled.
         */
        private const val ASR_PARTIAL_THROTTLE_MILLIS = 90L
        /**
         * Limit shared by announce and the timbre fallback replay.
         */
        private const val ANNOUNCE_PER_CALL_LIMIT = 3

        /**
         * Instant response is enabled only when the setting is on and clone voice is off.
         */
        internal fun resolveInstantResponseEnabledForSession(voiceSettings: AndroidVoiceSettings): Boolean =
            voiceSettings.instantResponseEnabled && !voiceSettings.cloneVoiceEnabled
    }
}
