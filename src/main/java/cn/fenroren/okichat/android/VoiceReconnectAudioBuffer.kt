/*
 * Holds captured PCM frames while the voice link is down so that speech can be handed over later.
 * For each frame, append runs VoicePcmVad and takes one of three paths. Before any voiced frame it
 * keeps only a short pre-roll of silence. A voiced frame is appended and lifts any freeze. Silence
 * after speech is appended as a tail until enough of it freezes the buffer. drainSpeech returns
 * every queued frame plus the recorded trailing silence, then empties the buffer. append, drain,
 * drainSpeech, clear, reset and the frameCount getter all synchronize on the instance.
 */
package cn.fenroren.okichat.android

/**
 * 断线期间缓存用户说话前的前导音与说话时的音频；遇长静音则停止录入，等待下次说话。
 */
internal class VoiceReconnectAudioBuffer(
    val maxAgeMillis: Long = DEFAULT_MAX_AGE_MILLIS,
    val maxBytes: Int = DEFAULT_MAX_BYTES,
    val preRollMillis: Long = DEFAULT_PRE_ROLL_MILLIS,
    val trailingSilenceMillis: Long = DEFAULT_TRAILING_SILENCE_MILLIS,
    val voiceRmsThreshold: Float = VoicePcmVad.VOICE_RMS_THRESHOLD,
) {
    private val entries = ArrayDeque<Entry>()
    /**
     * Holds the sequence numbers that are queued now: a repeated number is ignored, and an evicted
     * frame frees its number again.
     */
    private val sequences = HashSet<Long>()
    var byteCount = 0
        private set
    var hasVoicedSpeech = false
        private set
    var utteranceFrozen = false
        private set
    var trailingSilenceMillisRecorded = 0L
        private set
    private var lastVoicedAtMillis: Long? = null
    var droppedFrameCount: Int = 0
        private set

    /**
     * Reads zero until a voiced frame has arrived, so a buffer with only pre-roll silence counts
     * as empty.
     */
    val frameCount: Int
        @Synchronized get() = if (hasVoicedSpeech) entries.size else 0

    data class DrainedSpeech(
        val frames: List<VoiceCapturedAudioFrame>,
        val trailingSilenceMillis: Long,
    )

    @Synchronized
    fun append(frame: VoiceCapturedAudioFrame, nowMillis: Long) {
        /**
         * Empty frames and repeated sequence numbers are skipped before any state changes.
         */
        if (frame.pcm.isEmpty() || !sequences.add(frame.sequence)) return
        val voiced = VoicePcmVad.isVoiced(frame.pcm, voiceRmsThreshold)
        /**
         * For example, a 640-byte frame at 16000 Hz is 320 samples, and 320 * 1000 / 16000 = 20
         * ms; the sample rate is clamped to at least 1.
         */
        val durationMillis = (frame.pcm.size / 2) * 1000L / frame.sampleRate.coerceAtLeast(1)

        if (!hasVoicedSpeech && !voiced) {
            // 未开口：只保留导语窗口内的静音（前导音）。
            entries.addLast(Entry(frame, nowMillis))
            byteCount += frame.pcm.size
            // On age alone the newest pre-roll frame is always kept; only the byte cap can empty
            // the queue here, and these removals are not counted as drops.
            while (entries.isNotEmpty() &&
                (
                    (entries.size > 1 && nowMillis - entries.first().queuedAtMillis > preRollMillis) ||
                        byteCount > maxBytes
                    )
            ) {
                dropPreRollOldest()
            }
            return
        }

        if (voiced) {
            if (utteranceFrozen) {
                // 新说话段：解除冻结，重新计时。
                utteranceFrozen = false
                // With the default cap this clears at 288000 bytes or more.
                if (byteCount >= maxBytes * 3 / 4) {
                    // 上一段已接近上限时清空，给本段语音腾出空间。
                    clearLocked()
                }
            }
            hasVoicedSpeech = true
            trailingSilenceMillisRecorded = 0L
            lastVoicedAtMillis = nowMillis
            // Runs before the frame is added, so stale frames are evicted first; the whole buffer
            // is cleared if the last voiced frame is older than maxAgeMillis.
            evictExpiredIfNeeded(nowMillis)
            entries.addLast(Entry(frame, nowMillis))
            byteCount += frame.pcm.size
            while (byteCount > maxBytes && entries.isNotEmpty()) {
                evictOldest()
            }
            return
        }

        // 已开口后的静音：追加短尾音，超过静音阈值后停止录入（软缓冲停留在当前话）。
        val previousVoicedAtMillis = lastVoicedAtMillis
        /**
         * Silence that arrives more than maxAgeMillis after the last voiced frame throws away the
         * whole utterance.
         */
        if (previousVoicedAtMillis != null && nowMillis - previousVoicedAtMillis > maxAgeMillis) {
            clearLocked()
            return
        }
        /**
         * Once frozen, more silence is not queued, so the tail stops growing until the next voiced
         * frame.
         */
        if (utteranceFrozen) return
        entries.addLast(Entry(frame, nowMillis))
        byteCount += frame.pcm.size
        trailingSilenceMillisRecorded += durationMillis
        while (byteCount > maxBytes && entries.isNotEmpty()) {
            evictOldest()
        }
        // 累计静音时长或距上次有声的墙钟时长任一达到阈值即冻结。
        val wallSilenceMillis = if (previousVoicedAtMillis != null) {
            nowMillis - previousVoicedAtMillis
        } else {
            trailingSilenceMillisRecorded
        }
        /**
         * With the 1200 ms default, sixty 20 ms silent frames reach the limit; frames that arrive
         * late can trip the wall-clock check sooner.
         */
        if (trailingSilenceMillisRecorded >= trailingSilenceMillis ||
            wallSilenceMillis >= trailingSilenceMillis
        ) {
            utteranceFrozen = true
        }
    }

    @Synchronized
    fun drain(nowMillis: Long): List<VoiceCapturedAudioFrame> = drainSpeech(nowMillis).frames

    @Synchronized
    fun drainSpeech(nowMillis: Long): DrainedSpeech {
        // With nothing voiced, only pre-roll is held; it is discarded and an empty result is
        // returned.
        if (!hasVoicedSpeech) {
            clearLocked()
            return DrainedSpeech(emptyList(), 0L)
        }
        val voicedAt = lastVoicedAtMillis
        if (voicedAt != null && nowMillis - voicedAt > maxAgeMillis) {
            clearLocked()
            return DrainedSpeech(emptyList(), 0L)
        }
        // A frozen utterance skips age eviction, so its earlier frames stay intact.
        if (!utteranceFrozen) {
            evictExpiredIfNeeded(nowMillis)
        }
        // The frames are copied into a new list before clearLocked empties the queue.
        val frames = entries.map { it.frame }
        val silenceMillis = trailingSilenceMillisRecorded
        clearLocked()
        return DrainedSpeech(frames, silenceMillis)
    }

    @Synchronized
    fun clear() {
        clearLocked()
    }

    @Synchronized
    fun reset() {
        clearLocked()
        droppedFrameCount = 0
    }

    /**
     * The caller must already hold the monitor; every per-utterance field is reset, but
     * droppedFrameCount is left unchanged.
     */
    private fun clearLocked() {
        entries.clear()
        sequences.clear()
        byteCount = 0
        hasVoicedSpeech = false
        utteranceFrozen = false
        trailingSilenceMillisRecorded = 0L
        lastVoicedAtMillis = null
    }

    private fun evictExpiredIfNeeded(nowMillis: Long) {
        val voicedAt = lastVoicedAtMillis
        if (voicedAt != null && nowMillis - voicedAt > maxAgeMillis) {
            clearLocked()
            return
        }
        while (entries.isNotEmpty() && nowMillis - entries.first().queuedAtMillis > maxAgeMillis) {
            evictOldest()
        }
    }

    /**
     * Used only to trim pre-roll; unlike evictOldest, it does not count a dropped frame.
     */
    private fun dropPreRollOldest() {
        val removed = entries.removeFirstOrNull() ?: return
        sequences.remove(removed.frame.sequence)
        byteCount -= removed.frame.pcm.size
    }

    private fun evictOldest() {
        val removed = entries.removeFirstOrNull() ?: return
        sequences.remove(removed.frame.sequence)
        byteCount -= removed.frame.pcm.size
        droppedFrameCount++
    }

    /**
     * queuedAtMillis is the time the caller passed to append, and it drives both pre-roll trimming
     * and max-age eviction.
     */
    private data class Entry(
        val frame: VoiceCapturedAudioFrame,
        val queuedAtMillis: Long,
    )

    companion object {
        const val DEFAULT_MAX_AGE_MILLIS = 30_000L
        const val DEFAULT_MAX_BYTES = 384_000
        const val DEFAULT_PRE_ROLL_MILLIS = 600L
        const val DEFAULT_TRAILING_SILENCE_MILLIS = 1_200L
    }
}
