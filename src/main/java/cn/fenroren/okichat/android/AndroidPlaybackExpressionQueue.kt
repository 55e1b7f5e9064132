/*
 * Filters xiaozhi expression frames for one session and role, and queues the accepted ones in
 * arrival order, keyed by their sentence identity. start and invalidate reset the queue; each
 * bumps epoch, so a caller holding an older epoch value can tell a reset has happened. receive
 * only accepts frames whose sequence keeps rising and whose turn and generation never go backward.
 */
package cn.fenroren.okichat.android

/**
 * Keeps xiaozhi expression and sentence timelines aligned by the audio-derived
 * sentence identity, without allowing equivalent identities to arrive twice.
 */
internal class AndroidPlaybackExpressionQueue {
    private var sessionId: String? = null
    private var roleId: String? = null
    /**
     * Highest turn that invalidate has cut off; frames at or below it stay rejected until the next
     * start.
     */
    private var rejectedThrough = -1
    private var highestTurn = -1
    private var highestGeneration = -1
    private var lastSequence = 0
    /**
     * Linked map, so queued frames keep their arrival order; it only empties on start or
     * invalidate.
     */
    private val pending = linkedMapOf<AndroidVoicePlaybackSentence, AndroidXiaozhiExpressionFrame>()
    private var active: AndroidVoicePlaybackSentence? = null
    private var activePresented = false

    var epoch: Long = 0L
        private set

    val pendingCount: Int
        get() = pending.size

    /**
     * Sets up a new session and role and clears all ordering state, so sequence numbering starts
     * again from 1.
     */
    fun start(sessionId: String?, roleId: String?) {
        epoch += 1L
        this.sessionId = sessionId
        this.roleId = roleId
        rejectedThrough = -1
        highestTurn = -1
        highestGeneration = -1
        lastSequence = 0
        pending.clear()
        active = null
        activePresented = false
    }

    fun invalidate(throughTurn: Int? = null) {
        epoch += 1L
        // Without an argument the cutoff is the highest turn seen so far. For example, with
        // highestTurn 3 only turn 4 and later are accepted afterwards.
        rejectedThrough = maxOf(rejectedThrough, throughTurn ?: highestTurn)
        pending.clear()
        active = null
        activePresented = false
    }

    fun receive(
        frame: AndroidXiaozhiExpressionFrame,
        audioAdmitted: Boolean,
        roleId: String?,
    ): Result {
        // Frames from another session or role, or frames whose audio was not admitted, are dropped
        // before any ordering check.
        if (!audioAdmitted || frame.sessionId != sessionId || roleId != this.roleId) {
            return Result.Rejected
        }
        // Sequence must strictly increase. For example, after sequence 5 of turn 2 is accepted,
        // another sequence 5, or a frame from turn 1, is rejected.
        if (
            frame.turn <= rejectedThrough ||
            frame.turn < highestTurn ||
            frame.generation < highestGeneration ||
            frame.sequence <= lastSequence
        ) {
            return Result.Rejected
        }
        // A frame without a sentence index cannot be keyed, so it is rejected.
        val sentenceIndex = frame.sentenceIndex ?: return Result.Rejected
        val identity = AndroidVoicePlaybackSentence(frame.sessionId, frame.turn, frame.generation, sentenceIndex)
        if (pending.containsKey(identity) || active?.let { identity.precedes(it) } == true) return Result.Rejected
        if (active == identity && activePresented) return Result.Rejected
        // Once LIMIT (64) frames are pending, new frames are rejected and do not advance the
        // ordering state.
        if (pending.size >= LIMIT) return Result.Rejected
        // The ordering marks only move after every rejection check has passed.
        lastSequence = frame.sequence
        highestTurn = frame.turn
        highestGeneration = frame.generation
        if (active == identity) {
            activePresented = true
            return Result.Present(frame)
        }
        pending[identity] = frame
        return Result.Queued
    }

    sealed class Result {
        data class Present(val frame: AndroidXiaozhiExpressionFrame) : Result()
        data object Queued : Result()
        data object Rejected : Result()
    }

    companion object {
        const val LIMIT = 64
    }
}
