/*
 * Filters expression frames, letting through only frames for the current session and role that are
 * newer than the last one accepted. `start` must run first, because it resets all counters.
 * `epoch` goes up on `start`, on `invalidate` and on completion of the newest turn. A caller that
 * saved the epoch when a frame was accepted can later ask `isCurrent` whether anything has made
 * that frame stale since.
 */
package cn.fenroren.okichat.android

import kotlin.math.max

internal class AndroidXiaozhiExpressionInbox {
    var sessionId: String? = null
        private set
    var roleId: String? = null
        private set
    var epoch: Long = 0
        private set
    private var latestTurn = -1
    private var latestGeneration = -1
    private var lastSequence = 0
    /**
     * Frames with a turn at or below this value are refused for good.
     */
    private var rejectedThroughTurn = -1

    fun start(sessionId: String?, roleId: String? = null) {
        this.sessionId = sessionId
        this.roleId = roleId
        epoch += 1
        latestTurn = -1
        latestGeneration = -1
        lastSequence = 0
        rejectedThroughTurn = -1
    }

    /**
     * With no argument, this rejects everything up to the newest turn seen so far. The rejection
     * limit only ever grows.
     */
    fun invalidate(throughTurn: Int? = null) {
        epoch += 1
        rejectedThroughTurn = max(rejectedThroughTurn, throughTurn ?: latestTurn)
    }

    fun observeAudioTurn(turn: Int?) {
        if (turn != null) latestTurn = max(latestTurn, turn)
    }

    fun complete(turn: Int?) {
        if (turn == null) return
        rejectedThroughTurn = max(rejectedThroughTurn, turn)
        // The epoch moves only when the completed turn is the newest one, so completing an older
        // turn leaves frames that are in flight valid.
        if (turn >= latestTurn) epoch += 1
    }

    /**
     * `lastSequence` is not reset when the turn changes, so each new frame needs a higher sequence
     * than every earlier one. For example, after accepting turn 3 with sequence 5, a frame for
     * turn 4 with sequence 2 is refused.
     */
    fun accept(
        frame: AndroidXiaozhiExpressionFrame,
        audioAdmitted: Boolean,
        roleId: String? = null,
    ): Boolean {
        if (!audioAdmitted || frame.sessionId != sessionId || roleId != this.roleId) return false
        if (
            frame.turn <= rejectedThroughTurn ||
            frame.turn < latestTurn ||
            frame.generation < latestGeneration ||
            frame.sequence <= lastSequence
        ) {
            return false
        }
        latestTurn = frame.turn
        latestGeneration = frame.generation
        lastSequence = frame.sequence
        return true
    }

    /**
     * This holds only for the exact frame accepted last, and only while the epoch is unchanged
     * since `checkEpoch` was read.
     */
    fun isCurrent(frame: AndroidXiaozhiExpressionFrame, checkEpoch: Long): Boolean =
        epoch == checkEpoch &&
            frame.sessionId == sessionId &&
            frame.turn > rejectedThroughTurn &&
            frame.turn == latestTurn &&
            frame.generation == latestGeneration &&
            frame.sequence == lastSequence
}
