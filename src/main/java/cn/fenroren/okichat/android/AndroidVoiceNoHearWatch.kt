/*
 * Watches one voice conversation and decides when to play a single "no sound heard" hint after the
 * user stops speaking and no server echo arrives. Each PCM frame that passes isVoiced goes to
 * markVoicedFrame, which counts closely spaced frames and arms a silence window once enough are
 * seen. noteServerEcho sets echoHeard, which stops further hints. tick is polled with the current
 * time and returns true at most once per armed window, subject to a delay and a minimum interval.
 * The three public flags are shared across these calls, and reset clears all of them.
 */
package cn.fenroren.okichat.android

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 录音-无声对话监视状态（纯逻辑可单测）。
 *
 * @property lastVoicedAt 最近一次麦克风人声时刻；没人说话时为 null，不启动静默计时
 * @property lastHintAt   最近一次「没听到声音」提示强播时刻；用于节流，避免刷屏，为 null 表示尚未预警
 * @property hinted       当前静默窗口内是否已经发出过一次提示
 */
class AndroidVoiceNoHearWatch(
    /** 说话停顿一段时间就判定对话结束；结束后再静默 hintDelayAfterSpeechEnd 秒才提示。 */
    var hintDelayAfterSpeechEnd: Double = 8.0,
    /** 两次提示的最小间隔（秒）。 */
    var hintMinInterval: Double = 25.0,
    /** 只有连续多少 VAD 帧命中人声，才允许下一句开始计时。 */
    var minVoicedFramesForArm: Int = MIN_VOICED_FRAMES_FOR_ARM,
) {
    private var voicedFrameStreak: Int = 0
    /** 上一帧 VAD 命中人声的时刻；用于把连续命中的帧聚合成一次说话。 */
    private var lastCandidateVoicedAt: Double? = null
    var lastVoicedAt: Double? = null
        private set
    var lastHintAt: Double? = null
        private set
    var hinted: Boolean = false
        private set

    fun markVoicedFrame(now: Double, requiredStreak: Int = 1) {
        val confirmedSpeech = lastVoicedAt
        // While an armed utterance is still running (within 1.5 s of the last voiced frame, with
        // no echo and no hint yet), a new frame only extends it. For example, lastVoicedAt=10.0
        // and now=11.2 moves the end to 11.2 without counting a new streak.
        if (!echoHeard && !hinted && confirmedSpeech != null && now - confirmedSpeech <= SPEECH_END_SILENCE) {
            // 同一句话尚未结束时只刷新尾部时刻，不重新累计连续帧。
            lastVoicedAt = now
            lastCandidateVoicedAt = now
            return
        }
        val gap = lastCandidateVoicedAt?.let { now - it }
        // Frames at most 0.65 s apart add to the streak, and a larger gap starts over. For
        // example, frames at 0.0, 0.3 and 0.6 give a streak of 3, and a frame at 1.5 resets it to
        // 1.
        voicedFrameStreak = if (gap != null && gap <= VOICED_STREAK_MAX_GAP) voicedFrameStreak + 1 else 1
        lastCandidateVoicedAt = now
        // A zero or negative requirement is treated as 1, so a single frame can arm.
        val required = requiredStreak.coerceAtLeast(1)
        if (voicedFrameStreak < required) return
        // 只有达到当前阈值所需的连续人声才算真正开始说话，孤立抖动不会开始计时。
        hinted = false
        echoHeard = false
        lastVoicedAt = now
    }

    /**
     * 收到服务端 AI 回声即视为一次成功说话，抹掉之前累计的说话信号，避免被判成「没听到」。
     * 只在已有说话且尚未被回声确认时标记并返回 true。
     */
    fun noteServerEcho(): Boolean {
        // An echo throws away any partial streak, so the next utterance must build its streak from
        // the first frame.
        voicedFrameStreak = 0
        lastCandidateVoicedAt = null
        if (lastVoicedAt != null && !echoHeard) {
            echoHeard = true
            return true
        }
        return false
    }

    fun reset() {
        lastVoicedAt = null
        lastHintAt = null
        hinted = false
        echoHeard = false
        voicedFrameStreak = 0
        lastCandidateVoicedAt = null
    }

    var echoHeard: Boolean = false
        private set

    /** 判断当前是否应强播「没听到声音」；allowHint=是否允许本次提示。返回 true 表示请触发一次提示播报。 */
    fun tick(now: Double, allowHint: Boolean): Boolean {
        if (echoHeard || hinted) return false
        val last = lastVoicedAt ?: return false
        // The hint fires only after the speech-end silence plus the delay. With lastVoicedAt=10
        // and the defaults 1.5 + 8, the earliest hint is at 19.5.
        if (now - last < hintDelayAfterSpeechEnd + SPEECH_END_SILENCE) return false
        // With no earlier hint, negative infinity makes the interval check pass.
        val lastHint = lastHintAt ?: Double.NEGATIVE_INFINITY
        if (now - lastHint < hintMinInterval) return false
        // allowHint is checked only after the timing checks and before any state change, so a
        // refused hint leaves hinted false and a later tick can still fire.
        if (!allowHint) return false
        hinted = true
        lastHintAt = now
        return true
    }

    companion object {
        /** 麦克风 RMS 超过该阈值记为「该侧在说话」。 */
        const val VOICE_RMS_THRESHOLD: Float = 0.015f
        /** 一段人声结束后持续静默多久就判定说话结束（秒）；连续人声会被聚合成一次说话。 */
        const val SPEECH_END_SILENCE: Double = 1.5
        /** 说话需要连续命中的 VAD 帧数。 */
        const val MIN_VOICED_FRAMES_FOR_ARM: Int = 6
        /** 同一次说话内相邻帧的最大间隔（秒）；超出则视为新一次说话。 */
        const val VOICED_STREAK_MAX_GAP: Double = 0.65

        /** 取一段 16-bit PCM 的采样 RMS；用于判断麦克风该帧是否有人说话。 */
        fun isVoiced(pcm: ByteArray, threshold: Float = VOICE_RMS_THRESHOLD): Boolean {
            // Fewer than two 16-bit samples counts as silence.
            if (pcm.size < 4) return false
            val samples = pcm.size / 2
            // About 256 samples are read whatever the frame length. For example, 3200 bytes gives
            // 1600 samples and a stride of 6, so 267 samples are read.
            val stride = maxOf(1, samples / 256)
            var sum = 0.0
            var n = 0
            var i = 0
            while (i < samples) {
                // Samples are little-endian: the low byte is masked to unsigned and the high byte
                // keeps its sign.
                val s = (
                    (pcm[i * 2].toInt() and 0xFF) or
                        (pcm[i * 2 + 1].toInt() shl 8)
                    ).toShort()
                // Each sample is scaled to 0..1, so the threshold 0.015 is a fraction of full
                // scale.
                val v = abs(s.toFloat()) / 32768f
                sum += v * v
                n++
                i += stride
            }
            if (n == 0) return false
            return sqrt(sum / n) > threshold
        }
    }
}
