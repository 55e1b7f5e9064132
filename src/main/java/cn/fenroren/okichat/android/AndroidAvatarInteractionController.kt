/*
 * Turns avatar taps and long presses into render outcomes that carry a body intent, a face clip
 * and a return delay. onTap either adds to a pending batch and asks the caller to wait out the
 * debounce, or emits only a face flash while an action cooldown runs. The caller then calls
 * resolvePending, which consumes the batch and picks an action and a face. A poke score shared by
 * both paths grows with each registered poke and resets after a gap longer than POKE_DECAY_MILLIS,
 * escalating replies to annoyed and then angry. All times are caller-supplied millisecond
 * timestamps.
 */
package cn.fenroren.okichat.android

/**
 * 头像互动状态机。
 *
 * 一次轻拍先去抖 [TAP_DEBOUNCE_MILLIS]：去抖到时才挑一个「日常反应动作」；
 * 短时间连拍（≥3）升级为跳舞。累计触碰触发「打扰反应」（生气/烦躁表情覆盖）。
 *
 * 防撞锁：动作播放期间 [onTap] 只触发表情闪现，不启动新动作。
 */
internal class AndroidAvatarInteractionController {

    /** 去抖结束后「还能驱动身体」的日常反应动作。 */
    private enum class HomeAction(val bodyIntent: String, val holdMillis: Long) {
        /**
         * holdMillis is both the returnAfterMillis sent to the renderer and the base of the action
         * cooldown, which adds ACTION_COOLDOWN_PADDING_MILLIS; WAVE locks out new actions for 3200
         * + 200 = 3400 ms.
         */
        WAVE("greet", 3200L),
        ACK("ack", 4200L),
        DANCE("dance_2", 5_000L),
        LOWBAT("lowbat", 3500L),
    }

    /**
     * Only onTap raises this; resolvePending, onLongPress and cancelPending zero it.
     */
    private var pendingTapCount = 0
    /**
     * Compared against ANNOYED_POKE_SCORE (5) and ANGRY_POKE_SCORE (8); cleared by decay or a long
     * press.
     */
    private var pokeScore = 0
    /**
     * Long.MIN_VALUE marks no poke yet, so decayPoke skips the gap check, which would otherwise
     * overflow on the subtraction.
     */
    private var lastPokeAtMillis = Long.MIN_VALUE
    private var actionCooldownUntilMillis = 0L
    /**
     * A tap during this window is dropped entirely and adds no poke.
     */
    private var faceFlashCooldownUntilMillis = 0L

    fun onTap(nowMillis: Long, mood: AndroidAvatarMood): AndroidAvatarTapOutcome {
        require(nowMillis >= 0L) { "AVATAR_TIME" }
        // Decay runs first so a score left from long ago cannot escalate the flash face.
        decayPoke(nowMillis)
        if (nowMillis < actionCooldownUntilMillis) {
            // 动作播放中：只闪表情。
            if (nowMillis < faceFlashCooldownUntilMillis) return AndroidAvatarTapOutcome.Ignored
            faceFlashCooldownUntilMillis = nowMillis + FACE_FLASH_COOLDOWN_MILLIS
            registerPoke(nowMillis)
            return AndroidAvatarTapOutcome.Render(
                bodyIntent = null,
                faceMode = RendererFaceMode.EXPLICIT,
                faceClip = flashFace(mood = mood, score = pokeScore, randomValue = 0.5),
                returnAfterMillis = FACE_FLASH_MILLIS,
            )
        }
        // Taps outside a cooldown don't change pokeScore here; the whole batch counts as one poke
        // when it is resolved.
        pendingTapCount += 1
        return AndroidAvatarTapOutcome.AwaitDebounce(TAP_DEBOUNCE_MILLIS)
    }

    /** 去抖到时调用：结算积攒的轻拍。 */
    fun resolvePending(nowMillis: Long, mood: AndroidAvatarMood, randomValue: Double): AndroidAvatarTapOutcome {
        require(nowMillis >= 0L) { "AVATAR_TIME" }
        require(randomValue in 0.0..1.0) { "AVATAR_RANDOM" }
        // The count is cleared before any early return, so each batch is consumed exactly once.
        val taps = pendingTapCount
        pendingTapCount = 0
        // A late debounce after cancelPending or onLongPress lands here and is Ignored.
        if (taps == 0) return AndroidAvatarTapOutcome.Ignored
        decayPoke(nowMillis)
        registerPoke(nowMillis)
        // Angry plays no body action; the 2200 ms cooldown outlasts the 2000 ms face and has no
        // padding added.
        if (pokeScore >= ANGRY_POKE_SCORE) {
            actionCooldownUntilMillis = nowMillis + ANGRY_HOLD_MILLIS
            return AndroidAvatarTapOutcome.Render(
                bodyIntent = null,
                faceMode = RendererFaceMode.EXPLICIT,
                faceClip = "react_angry",
                returnAfterMillis = ANGRY_FACE_MILLIS,
            )
        }
        // An annoyed score beats a multi-tap dance, which beats the mood-weighted pick: score 5
        // with 4 taps gives ACK with "react_annoyed".
        val action = when {
            pokeScore >= ANNOYED_POKE_SCORE -> HomeAction.ACK
            taps >= 3 -> HomeAction.DANCE
            else -> weightedAction(mood, randomValue)
        }
        val face = when {
            pokeScore >= ANNOYED_POKE_SCORE -> "react_annoyed"
            action == HomeAction.DANCE -> "react_laugh"
            else -> reactionFace(action, mood, randomValue)
        }
        // DANCE resolved at t=10000 blocks new actions until 10000 + 5000 + 200 = 15200.
        actionCooldownUntilMillis = nowMillis + action.holdMillis + ACTION_COOLDOWN_PADDING_MILLIS
        return AndroidAvatarTapOutcome.Render(
            bodyIntent = action.bodyIntent,
            faceMode = if (face != null) RendererFaceMode.EXPLICIT else RendererFaceMode.DEFAULT,
            faceClip = face,
            returnAfterMillis = action.holdMillis,
        )
    }

    /** 长按：清空累计触碰，播放 listen 动作。 */
    fun onLongPress(nowMillis: Long): AndroidAvatarTapOutcome.Render {
        require(nowMillis >= 0L) { "AVATAR_TIME" }
        pendingTapCount = 0
        pokeScore = 0
        // Taps for the next 3200 ms only flash faces; lastPokeAtMillis is left as it is.
        actionCooldownUntilMillis = nowMillis + SOOTHE_HOLD_MILLIS + ACTION_COOLDOWN_PADDING_MILLIS
        return AndroidAvatarTapOutcome.Render(
            bodyIntent = "listen",
            faceMode = RendererFaceMode.DEFAULT,
            faceClip = null,
            returnAfterMillis = SOOTHE_HOLD_MILLIS,
        )
    }

    /**
     * Drops the batched taps but keeps the score and the cooldowns.
     */
    fun cancelPending() {
        pendingTapCount = 0
    }

    /** 状态快照。 */
    internal data class Snapshot(
        val pendingTapCount: Int,
        val pokeScore: Int,
        val actionCooldownUntilMillis: Long,
        val faceFlashCooldownUntilMillis: Long,
    )

    internal fun snapshot(): Snapshot = Snapshot(
        pendingTapCount = pendingTapCount,
        pokeScore = pokeScore,
        actionCooldownUntilMillis = actionCooldownUntilMillis,
        faceFlashCooldownUntilMillis = faceFlashCooldownUntilMillis,
    )

    private fun decayPoke(nowMillis: Long) {
        val last = lastPokeAtMillis
        /**
         * Decay is all-or-nothing and strict: a gap of exactly 12000 ms keeps the score.
         */
        if (last != Long.MIN_VALUE && nowMillis - last > POKE_DECAY_MILLIS) pokeScore = 0
    }

    private fun registerPoke(nowMillis: Long) {
        pokeScore += 1
        lastPokeAtMillis = nowMillis
    }

    /**
     * randomValue picks a bucket by its cumulative bounds: BRIGHT at 0.5 is under 0.65 and gives
     * WAVE, and 1.0 always falls to the last branch.
     */
    private fun weightedAction(mood: AndroidAvatarMood, randomValue: Double): HomeAction = when (mood) {
        AndroidAvatarMood.EXCITED -> when {
            randomValue < 0.30 -> HomeAction.DANCE
            randomValue < 0.70 -> HomeAction.WAVE
            else -> HomeAction.ACK
        }
        AndroidAvatarMood.BRIGHT -> when {
            randomValue < 0.15 -> HomeAction.DANCE
            randomValue < 0.65 -> HomeAction.WAVE
            else -> HomeAction.ACK
        }
        AndroidAvatarMood.SLEEPY, AndroidAvatarMood.DOWN, AndroidAvatarMood.LONELY ->
            if (randomValue < 0.4) HomeAction.LOWBAT else HomeAction.ACK
        AndroidAvatarMood.WISTFUL -> if (randomValue < 0.55) HomeAction.ACK else HomeAction.WAVE
        AndroidAvatarMood.NEUTRAL -> if (randomValue < 0.5) HomeAction.WAVE else HomeAction.ACK
    }

    /** null = 不覆盖表情。 */
    private fun reactionFace(action: HomeAction, mood: AndroidAvatarMood, randomValue: Double): String? =
        when (action) {
            HomeAction.DANCE -> "react_laugh"
            HomeAction.WAVE -> if (mood in setOf(AndroidAvatarMood.EXCITED, AndroidAvatarMood.BRIGHT) && randomValue < 0.35) {
                "react_laugh"
            } else {
                null
            }
            HomeAction.ACK -> when (mood) {
                AndroidAvatarMood.SLEEPY, AndroidAvatarMood.DOWN, AndroidAvatarMood.LONELY ->
                    if (randomValue < 0.4) "react_sleepy" else null
                AndroidAvatarMood.WISTFUL -> if (randomValue < 0.35) "think_thinking" else null
                else -> if (randomValue < 0.2) "react_laugh" else null
            }
            HomeAction.LOWBAT -> if (randomValue < 0.5) "react_sleepy" else null
        }

    /** 微反馈闪现表情：按累计触碰次数升级（烦躁 → 愤怒），否则按心境给轻量快反应。 */
    private fun flashFace(mood: AndroidAvatarMood, score: Int, randomValue: Double): String = when {
        // The score is read after registerPoke, so the fifth poke already flashes "react_annoyed".
        score >= ANGRY_POKE_SCORE -> "react_angry"
        score >= ANNOYED_POKE_SCORE -> "react_annoyed"
        mood in setOf(AndroidAvatarMood.EXCITED, AndroidAvatarMood.BRIGHT) ->
            if (randomValue < 0.6) "react_laugh" else "wave_wink"
        mood == AndroidAvatarMood.SLEEPY -> if (randomValue < 0.7) "react_sleepy" else "react_awkward"
        mood == AndroidAvatarMood.DOWN -> if (randomValue < 0.6) "react_sad" else "react_sleepy"
        mood == AndroidAvatarMood.LONELY -> if (randomValue < 0.25) "react_cry" else "react_sad"
        mood == AndroidAvatarMood.WISTFUL -> if (randomValue < 0.6) "think_thinking" else "react_awkward"
        else -> if (randomValue < 0.5) "react_laugh" else "react_awkward"
    }

    companion object {
        const val TAP_DEBOUNCE_MILLIS = 280L
        private const val ACTION_COOLDOWN_PADDING_MILLIS = 200L
        private const val FACE_FLASH_MILLIS = 1_600L
        private const val FACE_FLASH_COOLDOWN_MILLIS = 900L
        const val POKE_DECAY_MILLIS = 12_000L
        private const val ANNOYED_POKE_SCORE = 5
        private const val ANGRY_POKE_SCORE = 8
        private const val ANGRY_FACE_MILLIS = 2_000L
        private const val ANGRY_HOLD_MILLIS = 2_200L
        private const val SOOTHE_HOLD_MILLIS = 3_000L
    }
}
