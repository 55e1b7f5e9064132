/*
 * Turns a voice call's final user utterances and streamed Oki reply pieces into numbered
 * transcript turns that are held for later archiving. begin sets the session and clears all state.
 * observeOkiPiece builds up one pending reply, which becomes a single turn when the next user
 * final arrives or finalizeOkiIfNeeded runs. takeReadyTurns drains the held turns. Nothing is
 * recorded while the session id is empty.
 */
package cn.fenroren.okichat.android

class AndroidVoiceCallTranscriptArchiveState(
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
) {
    private var callSessionId: String = ""
    private var nextSequence: Int = 1
    private var pendingOkiText: String = ""
    // The time of the pending reply's first piece, so the flushed turn is dated from when the
    // reply started rather than when it ended.
    private var pendingOkiOccurredAt: Long? = null
    private val readyTurns: MutableList<AndroidVoiceCallTranscriptTurn> = mutableListOf()

    fun begin(callSessionId: String) {
        this.callSessionId = callSessionId
        nextSequence = 1
        pendingOkiText = ""
        pendingOkiOccurredAt = null
        readyTurns.clear()
    }

    fun observeUserFinal(
        text: String,
        occurredAtEpochMillis: Long = nowEpochMillis(),
    ) {
        // Directives return before the flush, so they neither create a turn nor close the pending
        // reply.
        if (AndroidVoiceCallContextContract.isInternalVoiceDirective(text)) return
        // Flushing first gives the earlier Oki reply a lower sequence number than this user turn.
        finalizeOkiIfNeeded(occurredAtEpochMillis)
        enqueue(AndroidChatSender.USER, text, occurredAtEpochMillis)
    }

    fun observeOkiPiece(
        text: String,
        occurredAtEpochMillis: Long = nowEpochMillis(),
    ) {
        if (text.isEmpty()) return
        if (callSessionId.isEmpty()) return
        // Only the first piece of a reply sets its start time.
        if (pendingOkiText.isEmpty()) {
            pendingOkiOccurredAt = occurredAtEpochMillis
        }
        pendingOkiText = mergeStreamingSubtitleDelta(pendingOkiText, text)
    }

    fun finalizeOkiIfNeeded(occurredAtEpochMillis: Long = nowEpochMillis()) {
        // With no reply pending, enqueue drops the empty text, so this call adds nothing and only
        // clears state.
        enqueue(
            sender = AndroidChatSender.OKI,
            text = pendingOkiText,
            occurredAtEpochMillis = pendingOkiOccurredAt ?: occurredAtEpochMillis,
        )
        pendingOkiText = ""
        pendingOkiOccurredAt = null
    }

    fun takeReadyTurns(): List<AndroidVoiceCallTranscriptTurn> {
        // Returns a copy and then clears the buffer, so each turn is handed out once.
        return readyTurns.toList().also { readyTurns.clear() }
    }

    fun reset() {
        callSessionId = ""
        nextSequence = 1
        pendingOkiText = ""
        pendingOkiOccurredAt = null
        readyTurns.clear()
    }

    private fun enqueue(
        sender: AndroidChatSender,
        text: String,
        occurredAtEpochMillis: Long,
    ) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        if (callSessionId.isEmpty()) return
        // Keep only the most recent turns; drop the oldest when full.
        if (readyTurns.size >= MAX_MEMORY_TURNS) {
            readyTurns.removeAt(0)
        }
        readyTurns.add(
            AndroidVoiceCallTranscriptTurn(
                callSessionId = callSessionId,
                sequence = nextSequence++,
                sender = sender,
                text = clean,
                occurredAtEpochMillis = occurredAtEpochMillis,
            )
        )
    }

    companion object {
        const val MAX_MEMORY_TURNS: Int = 30
    }
}
