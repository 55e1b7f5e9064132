/*
 * Tracks the UI state of one voice call. Callers report connection phases, speech-recognition
 * text, streamed reply text, stop-audio events, mic level and toggles, and every state change goes
 * through the private update, which builds a new AndroidVoiceCallUiState from the current one.
 * Final user text and reply pieces are also fed into a transcript archive, and the reply segment
 * is closed whenever a reply is done, stopped, finished, failed, paused or ended. Private counters
 * number user finals and reply turns, so the UI can tell a fresh reply from one still streaming.
 * Once the phase is ENDED, update drops any non-ENDED change.
 */
package cn.fenroren.okichat.android

internal class AndroidVoiceCallStateMachine(
    callSessionId: String,
    nowEpochMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Only update assigns this, and each assignment is a whole new snapshot.
    var state: AndroidVoiceCallUiState = AndroidVoiceCallUiState()
        private set

    // The archive begins recording for callSessionId at construction, before any user or reply
    // text can reach it.
    private val transcript = AndroidVoiceCallTranscriptArchiveState(nowEpochMillis).apply {
        begin(callSessionId)
    }
    // Set once a reply is done, stopped or finished. The next non-empty reply text then opens a
    // new turn instead of appending to the caption.
    private var okiTurnCompleted: Boolean = false
    // Count of reply turns begun. It is copied into state.okiTurnId and compared with
    // state.okiCompletedTurnId.
    private var okiTurnCounter: Int = 0
    private var userFinalTurnCounter: Int = 0
    // Set by non-empty partials and cleared by finals, reply text, listening, connecting and quota
    // pause. While it is set, clearUserCaption keeps the user caption.
    private var userSpeaking: Boolean = false

    // Resets the counters and per-call fields but keeps the mute toggles, world, camera lens and
    // dialect. After ENDED the counters still reset, while update discards the phase change.
    fun markConnecting() {
        userSpeaking = false
        okiTurnCompleted = false
        okiTurnCounter = 0
        userFinalTurnCounter = 0
        update(
            phase = AndroidVoiceCallPhase.CONNECTING,
            userCaption = "",
            okiCaption = "",
            reconnectAttempt = 0,
            errorMessage = null,
            statusHint = null,
            isStandbyHold = false,
            standbyElapsedSeconds = 0,
            sessionTimbreDegraded = false,
            quotaExceeded = false,
            autoCloseAfterCutoff = false,
            micLevel = 0f,
            okiTurnId = 0,
            okiCompletedTurnId = 0,
            userFinalTurnId = 0,
            pendingUserFinalTurns = emptyList(),
        )
    }

    // Has no ENDED check of its own, because update already rejects the move out of ENDED.
    fun markPreparing() {
        update(
            phase = AndroidVoiceCallPhase.PREPARING,
            errorMessage = null,
            isStandbyHold = false,
            standbyElapsedSeconds = 0,
        )
    }

    // Clears userSpeaking so a caption left from an earlier partial can be cleared by
    // clearUserCaption.
    fun markListening() {
        userSpeaking = false
        update(
            phase = AndroidVoiceCallPhase.LISTENING,
            errorMessage = null,
            isStandbyHold = false,
            standbyElapsedSeconds = 0,
        )
    }

    // Blank partials change nothing. A non-empty partial moves the phase to LISTENING, even from
    // SPEAKING.
    fun observeAsrPartial(text: String) {
        if (state.phase == AndroidVoiceCallPhase.ENDED) return
        val cleanText = text.trim()
        if (cleanText.isNotEmpty()) {
            userSpeaking = true
            update(
                phase = AndroidVoiceCallPhase.LISTENING,
                userCaption = cleanText,
            )
        }
    }

    // Blank text and internal directives are neither archived nor counted. The pending list keeps
    // the last 16 entries: the 17th final drops turn 1 and leaves turns 2 to 17.
    fun observeAsrFinal(text: String) {
        if (state.phase == AndroidVoiceCallPhase.ENDED) return
        val cleanText = text.trim()
        if (cleanText.isEmpty()) return
        if (AndroidVoiceCallContextContract.isInternalVoiceDirective(cleanText)) return
        userSpeaking = false
        transcript.observeUserFinal(cleanText)
        val turnId = ++userFinalTurnCounter
        update(
            phase = AndroidVoiceCallPhase.THINKING,
            userCaption = cleanText,
            userFinalTurnId = turnId,
            pendingUserFinalTurns = (state.pendingUserFinalTurns + (turnId to cleanText)).takeLast(16),
        )
    }

    // With phase SPEAKING, no completion, caption "Hel" and text "lo", the delta is merged onto
    // "Hel" and the turn id stays the same. After completion, the next text raises the counter
    // from 1 to 2 and merges onto "". Empty text with done only moves okiCompletedTurnId up when
    // the counter is ahead of it.
    fun observeOkiText(text: String, responseDone: Boolean) {
        if (state.phase == AndroidVoiceCallPhase.ENDED) return
        if (text.isNotEmpty()) {
            transcript.observeOkiPiece(text)
            val appendingSameTurn = state.phase == AndroidVoiceCallPhase.SPEAKING && !okiTurnCompleted
            val baseCaption = if (appendingSameTurn) state.okiCaption else ""
            if (!appendingSameTurn) okiTurnCounter += 1
            okiTurnCompleted = false
            userSpeaking = false
            val currentTurnId = okiTurnCounter
            update(
                phase = AndroidVoiceCallPhase.SPEAKING,
                okiCaption = mergeStreamingSubtitleDelta(baseCaption, text),
                okiTurnId = currentTurnId,
                okiCompletedTurnId = if (responseDone) currentTurnId else state.okiCompletedTurnId,
            )
        } else if (responseDone && okiTurnCounter > state.okiCompletedTurnId) {
            update(okiCompletedTurnId = okiTurnCounter)
        }
        // Runs for empty and non-empty text alike, so the archive closes the reply even when the
        // done signal arrives without text.
        if (responseDone) {
            okiTurnCompleted = true
            transcript.finalizeOkiIfNeeded()
        }
    }

    // The completed id never moves backward. Only SPEAKING falls back to LISTENING, and any other
    // phase is kept, with the state rewritten only if the completed id changes.
    fun observeStopAudio() {
        if (state.phase == AndroidVoiceCallPhase.ENDED) return
        okiTurnCompleted = true
        transcript.finalizeOkiIfNeeded()
        val nextCompletedTurnId = maxOf(okiTurnCounter, state.okiCompletedTurnId)
        if (state.phase == AndroidVoiceCallPhase.SPEAKING) {
            update(
                phase = AndroidVoiceCallPhase.LISTENING,
                okiCompletedTurnId = nextCompletedTurnId,
            )
        } else if (nextCompletedTurnId != state.okiCompletedTurnId) {
            update(okiCompletedTurnId = nextCompletedTurnId)
        }
    }

    fun markSpeaking() {
        update(phase = AndroidVoiceCallPhase.SPEAKING)
    }

    // Unlike observeStopAudio, this forces LISTENING from any phase except ENDED.
    fun finishReply() {
        if (state.phase == AndroidVoiceCallPhase.ENDED) return
        okiTurnCompleted = true
        transcript.finalizeOkiIfNeeded()
        val nextCompletedTurnId = maxOf(okiTurnCounter, state.okiCompletedTurnId)
        update(
            phase = AndroidVoiceCallPhase.LISTENING,
            okiCompletedTurnId = nextCompletedTurnId,
        )
    }

    // Clears only when no partial is in progress, no reply is speaking and there is text to clear.
    // This avoids rebuilding the state needlessly.
    fun clearUserCaption() {
        if (!userSpeaking && state.phase != AndroidVoiceCallPhase.SPEAKING && state.userCaption.isNotEmpty()) {
            update(userCaption = "")
        }
    }

    fun clearOkiCaption() {
        if (state.phase != AndroidVoiceCallPhase.SPEAKING && state.okiCaption.isNotEmpty()) {
            update(okiCaption = "")
        }
    }

    // Small changes are skipped. From 0.50, a reading of 0.51 is ignored (a difference of 0.01),
    // while 0.53 is applied. A drop to 0 is always applied, and a negative level clamps to 0.
    fun updateMicLevel(level: Float) {
        if (state.phase == AndroidVoiceCallPhase.ENDED) return
        val clamped = level.coerceIn(0f, 1f)
        if (kotlin.math.abs(clamped - state.micLevel) >= 0.02f || (clamped == 0f && state.micLevel != 0f)) {
            update(micLevel = clamped)
        }
    }

    fun markThinking() {
        update(phase = AndroidVoiceCallPhase.THINKING)
    }

    // Leaves standbyElapsedSeconds and statusHint as they are, unlike markStandbyHold.
    fun markReconnecting(attempt: Int) {
        update(
            phase = AndroidVoiceCallPhase.RECONNECTING,
            reconnectAttempt = attempt,
            errorMessage = null,
            isStandbyHold = false,
        )
    }

    // A standby hold shares the RECONNECTING phase and is told apart by isStandbyHold and the
    // STANDBY_HOLD hint.
    fun markStandbyHold(elapsedSeconds: Int, hintText: String) {
        update(
            phase = AndroidVoiceCallPhase.RECONNECTING,
            errorMessage = null,
            statusHint = VoiceCallStatusHint(VoiceCallStatusHintKind.STANDBY_HOLD, hintText),
            isStandbyHold = true,
            standbyElapsedSeconds = elapsedSeconds,
        )
    }

    // setStatusHint, setSessionTimbreDegraded and setQuotaExceeded skip update when the value is
    // unchanged.
    fun setStatusHint(hint: VoiceCallStatusHint?) {
        if (state.statusHint == hint) return
        update(statusHint = hint)
    }

    fun setSessionTimbreDegraded(degraded: Boolean) {
        if (state.sessionTimbreDegraded == degraded) return
        update(sessionTimbreDegraded = degraded)
    }

    // Closes the reply segment even after ENDED, though update then ignores the phase change. It
    // also turns world mode off and zeroes the mic level.
    fun pauseForQuotaExhausted() {
        transcript.finalizeOkiIfNeeded()
        userSpeaking = false
        update(
            phase = AndroidVoiceCallPhase.QUOTA_PAUSED,
            userCaption = "",
            okiCaption = "",
            worldActive = false,
            errorMessage = null,
            statusHint = null,
            isStandbyHold = false,
            quotaExceeded = true,
            autoCloseAfterCutoff = false,
            micLevel = 0f,
        )
    }

    fun setQuotaExceeded(exceeded: Boolean) {
        if (state.quotaExceeded == exceeded) return
        update(quotaExceeded = exceeded)
    }

    // A blank message is replaced by the built-in connection-failure text.
    fun fail(message: String) {
        if (state.phase == AndroidVoiceCallPhase.ENDED) return
        transcript.finalizeOkiIfNeeded()
        update(
            phase = AndroidVoiceCallPhase.FAILED,
            errorMessage = message.trim().ifBlank { "通话暂时无法连接" },
            statusHint = null,
            isStandbyHold = false,
        )
    }

    // Always accepted because the target phase is ENDED. A repeated call overwrites
    // autoCloseAfterCutoff.
    fun end(autoClose: Boolean = false) {
        transcript.finalizeOkiIfNeeded()
        update(
            phase = AndroidVoiceCallPhase.ENDED,
            errorMessage = null,
            statusHint = null,
            isStandbyHold = false,
            autoCloseAfterCutoff = autoClose,
            micLevel = 0f,
        )
    }

    // Ends with a STANDBY_HOLD-kind hint carrying message, but isStandbyHold false, and always
    // marks auto-close.
    fun markOfflineCutoffEnded(message: String) {
        transcript.finalizeOkiIfNeeded()
        update(
            phase = AndroidVoiceCallPhase.ENDED,
            errorMessage = null,
            statusHint = VoiceCallStatusHint(VoiceCallStatusHintKind.STANDBY_HOLD, message),
            isStandbyHold = false,
            autoCloseAfterCutoff = true,
            micLevel = 0f,
        )
    }

    fun setMicMuted(muted: Boolean) {
        update(micMuted = muted)
    }

    fun setBackgroundMuted(muted: Boolean) {
        update(backgroundMuted = muted)
    }

    fun setOutputMuted(muted: Boolean) {
        update(outputMuted = muted)
    }

    // Omitting lens keeps the current camera lens.
    fun setWorld(active: Boolean, lens: CameraLens = state.cameraLens) {
        update(
            worldActive = active,
            cameraLens = lens,
        )
    }

    // Whitespace-only or null codes are stored as null, so " " and null count as equal.
    fun setActiveDialectCode(dialectCode: String?) {
        val normalizedDialectCode = dialectCode?.trim()?.takeIf(String::isNotEmpty)
        if (state.activeDialectCode == normalizedDialectCode) return
        update(activeDialectCode = normalizedDialectCode)
    }

    // Delegates to the archive, which hands back the turns it has ready.
    fun takeReadyTranscriptTurns(): List<AndroidVoiceCallTranscriptTurn> {
        return transcript.takeReadyTurns()
    }

    // Each default reads the current state at call time, so a caller passes only the fields it
    // changes and everything else is copied over.
    private fun update(
        phase: AndroidVoiceCallPhase = state.phase,
        userCaption: String = state.userCaption,
        okiCaption: String = state.okiCaption,
        micMuted: Boolean = state.micMuted,
        backgroundMuted: Boolean = state.backgroundMuted,
        outputMuted: Boolean = state.outputMuted,
        worldActive: Boolean = state.worldActive,
        cameraLens: CameraLens = state.cameraLens,
        reconnectAttempt: Int = state.reconnectAttempt,
        errorMessage: String? = state.errorMessage,
        statusHint: VoiceCallStatusHint? = state.statusHint,
        isStandbyHold: Boolean = state.isStandbyHold,
        standbyElapsedSeconds: Int = state.standbyElapsedSeconds,
        sessionTimbreDegraded: Boolean = state.sessionTimbreDegraded,
        quotaExceeded: Boolean = state.quotaExceeded,
        autoCloseAfterCutoff: Boolean = state.autoCloseAfterCutoff,
        micLevel: Float = state.micLevel,
        okiTurnId: Int = state.okiTurnId,
        okiCompletedTurnId: Int = state.okiCompletedTurnId,
        userFinalTurnId: Int = state.userFinalTurnId,
        pendingUserFinalTurns: List<Pair<Int, String>> = state.pendingUserFinalTurns,
        activeDialectCode: String? = state.activeDialectCode,
    ) {
        // Once ended, only further ENDED updates are accepted.
        if (state.phase == AndroidVoiceCallPhase.ENDED && phase != AndroidVoiceCallPhase.ENDED) return
        // Every field is passed explicitly, so a new UI field must be added both as a parameter
        // and here.
        state = AndroidVoiceCallUiState(
            phase = phase,
            userCaption = userCaption,
            okiCaption = okiCaption,
            micMuted = micMuted,
            backgroundMuted = backgroundMuted,
            outputMuted = outputMuted,
            worldActive = worldActive,
            cameraLens = cameraLens,
            reconnectAttempt = reconnectAttempt,
            errorMessage = errorMessage,
            statusHint = statusHint,
            isStandbyHold = isStandbyHold,
            standbyElapsedSeconds = standbyElapsedSeconds,
            sessionTimbreDegraded = sessionTimbreDegraded,
            quotaExceeded = quotaExceeded,
            autoCloseAfterCutoff = autoCloseAfterCutoff,
            micLevel = micLevel,
            okiTurnId = okiTurnId,
            okiCompletedTurnId = okiCompletedTurnId,
            userFinalTurnId = userFinalTurnId,
            pendingUserFinalTurns = pendingUserFinalTurns,
            activeDialectCode = activeDialectCode,
        )
    }
}
