/*
 * Tracks how long each turn takes to produce its first decoded audio and how many turns in a row
 * stay silent while a cloned voice is active, and decides when the session's timbre counts as
 * degraded. For a latency sample, beginTurn must record a turn's start before recordAudioDecoded
 * sees that turn. evaluateSilentTurn is called for a turn that may have had no audio, and after
 * enough silent turns in a row it asks for that turn's text to be replayed.
 * getAdaptiveTimeoutMillis turns the recorded latencies into a wait time. Once degraded, sampling
 * and evaluation stop until resetForNewCall clears all state.
 */
package cn.fenroren.okichat.android

import kotlin.math.ceil

/** Pure timbre health classifier. */
class VoiceTimbreHealthMonitor {
    /**
     * Sliding window of start-to-first-audio latencies, capped at MAX_LATENCY_SAMPLES by dropping
     * the oldest entry.
     */
    private val latencySamplesMillis = mutableListOf<Long>()
    private val observedTurnStartById = HashMap<Int, Long>()
    private val audioDecodedTurns = HashSet<Int>()
    private val evaluatedSilentTurns = HashSet<Int>()
    private val replayedTurns = HashSet<Int>()

    var consecutiveSilentTurns = 0
        private set
    var sessionTimbreDegraded = false
        private set

    fun resetForNewCall() {
        latencySamplesMillis.clear()
        observedTurnStartById.clear()
        audioDecodedTurns.clear()
        evaluatedSilentTurns.clear()
        replayedTurns.clear()
        consecutiveSilentTurns = 0
        sessionTimbreDegraded = false
    }

    fun beginTurn(turnId: Int, nowMillis: Long) {
        // Non-positive ids are ignored, and only the first start time for an id is kept, so
        // repeated calls do not move it.
        if (turnId > 0 && observedTurnStartById[turnId] == null) {
            observedTurnStartById[turnId] = nowMillis
        }
    }

    fun recordAudioDecoded(turnId: Int, nowMillis: Long) {
        if (turnId <= 0) return
        val started = audioDecodedTurns.add(turnId)
        val start = observedTurnStartById[turnId]
        // Only a turn's first decode counts, and only if its start is known; any decoded audio
        // still resets the silent streak below.
        if (started && start != null && !sessionTimbreDegraded) {
            // A clock that reads earlier than the start gives a sample of 0, not a negative one.
            latencySamplesMillis.add((nowMillis - start).coerceAtLeast(0L))
            if (latencySamplesMillis.size > MAX_LATENCY_SAMPLES) {
                latencySamplesMillis.removeAt(0)
            }
        }
        consecutiveSilentTurns = 0
    }

    fun hasDecodedAudio(turnId: Int): Boolean = turnId in audioDecodedTurns

    fun evaluateSilentTurn(turnId: Int, fullText: String, isCloneActive: Boolean): EvaluationOutcome {
        if (!isCloneActive || sessionTimbreDegraded) return EvaluationOutcome.Healthy
        if (turnId <= 0 || turnId in audioDecodedTurns) {
            consecutiveSilentTurns = 0
            return EvaluationOutcome.Healthy
        }
        // Evaluating the same silent turn again does not lengthen the streak.
        if (!evaluatedSilentTurns.add(turnId)) return EvaluationOutcome.Healthy

        consecutiveSilentTurns += 1
        if (consecutiveSilentTurns < CONSECUTIVE_SILENT_TURN_LIMIT) {
            return EvaluationOutcome.SilentTurnRecorded(consecutiveSilentTurns)
        }

        // With a limit of 2, the first silent turn returns SilentTurnRecorded(1) and the next
        // distinct silent turn reaches this line and degrades the session.
        sessionTimbreDegraded = true
        // If markTurnReplayed already claimed this turn, the session still degrades but no second
        // replay is requested.
        if (!replayedTurns.add(turnId)) return EvaluationOutcome.Healthy
        return EvaluationOutcome.DegradeAndReplay(
            turnId = turnId,
            text = sanitizeReplayText(fullText),
        )
    }

    fun markTurnReplayed(turnId: Int): Boolean = replayedTurns.add(turnId)

    fun getAdaptiveTimeoutMillis(): Long {
        if (latencySamplesMillis.size < 2) return MINIMUM_THRESHOLD_MILLIS
        val sorted = latencySamplesMillis.sorted()
        // With 10 samples the index is ceil(9.0) - 1 = 8, the ninth smallest value; a p90 of 1,500
        // gives 3,000, while 5,000 doubles to 10,000 and is clamped to 8,000.
        val p90Index = (ceil(sorted.size * 0.9).toInt() - 1).coerceIn(0, sorted.lastIndex)
        return (sorted[p90Index] * 2).coerceIn(MINIMUM_THRESHOLD_MILLIS, MAXIMUM_THRESHOLD_MILLIS)
    }

    sealed interface EvaluationOutcome {
        data object Healthy : EvaluationOutcome
        data class SilentTurnRecorded(val streak: Int) : EvaluationOutcome
        data class DegradeAndReplay(val turnId: Int, val text: String) : EvaluationOutcome
    }

    companion object {
        const val MINIMUM_THRESHOLD_MILLIS = 2_500L
        const val MAXIMUM_THRESHOLD_MILLIS = 8_000L
        const val CONSECUTIVE_SILENT_TURN_LIMIT = 2
        const val MAX_REPLAY_TEXT_CHARACTERS = 160

        const val MAX_LATENCY_SAMPLES = 20
        /**
         * A truncated result is 158 characters plus one ellipsis character.
         */
        const val REPLAY_TRUNCATED_PREFIX_CHARACTERS = MAX_REPLAY_TEXT_CHARACTERS - 2

        fun sanitizeReplayText(raw: String): String {
            // Carriage returns and newlines become spaces, so the replay text stays on one line.
            val compact = raw.replace('\r', ' ').replace('\n', ' ').trim()
            if (compact.length <= MAX_REPLAY_TEXT_CHARACTERS) return compact
            return compact.take(REPLAY_TRUNCATED_PREFIX_CHARACTERS) + "…"
        }
    }
}
