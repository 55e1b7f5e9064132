/*
 * Derives a profile's mood for the local day from a heat score, an optional remembered matter and
 * the clock, and builds the matching presentation state. mood() seeds one SplitMix64 generator and
 * draws from it in a fixed order. The first roll picks a base kind by heat band, the second may
 * shift it by hour, and the text pair is picked last. assemble() then adds the per-kind clips,
 * flash pool, interval and greeting. state() reuses assemble() for text supplied by the caller.
 * Because every draw shares one generator, reordering or adding a draw changes all later results
 * for the same profile and day.
 */
package cn.fenroren.okichat.android

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

object AndroidOkiMoodEngine {
    /**
     * The same inputs on the same local day give the same rolls, but the kind can still change
     * with the hour. For example, heat 60 with a first roll of 0.5 gives CALM. If the second roll
     * is 0.3, that becomes SLEEPY at 07:00 and stays CALM at 12:00.
     */
    fun mood(
        profileId: String,
        heat: Double,
        selfMatter: String?,
        nowEpochMillis: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): AndroidOkiMoodState {
        val now: ZonedDateTime = Instant.ofEpochMilli(nowEpochMillis).atZone(zoneId)
        // The seed depends on the profile and the local day, so the mood stays stable within a day.
        val epochDay = now.toLocalDate().toEpochDay() + 719163L
        val random = SplitMix64(stableHash("$profileId#$epochDay"))
        // An empty string counts as no matter, so WISTFUL cannot be chosen from it.
        val hasMatter = !selfMatter.isNullOrEmpty()
        val base = baseKind(heat, random.unit(), hasMatter)
        val kind = modulateByHour(base, now.hour, random.unit())
        val lines = lines(kind, selfMatter, random)
        return assemble(kind, lines.first, lines.second)
    }

    /**
     * Trims first, then counts Unicode code points rather than UTF-16 units, so a surrogate pair
     * is never split. For example, "  abcdef " with max 3 returns "abc". A negative maxCharacters
     * makes offsetByCodePoints throw IndexOutOfBoundsException.
     */
    fun compact(value: String, maxCharacters: Int): String {
        val trimmed = value.trim()
        if (trimmed.codePointCount(0, trimmed.length) <= maxCharacters) {
            return trimmed
        }
        val end = trimmed.offsetByCodePoints(0, maxCharacters)
        return trimmed.substring(0, end)
    }

    /**
     * roll is in [0, 1). Hotter bands lean toward warmer kinds. In every band from 20 up, WISTFUL
     * takes only the top slice of rolls, and only when a matter exists. For example, heat 40 with
     * roll 0.8 gives WISTFUL with a matter and SLEEPY without one.
     */
    private fun baseKind(heat: Double, roll: Double, hasMatter: Boolean): AndroidOkiMoodKind =
        when {
            heat >= 80 ->
                when {
                    roll < 0.25 -> AndroidOkiMoodKind.EXCITED
                    roll < 0.80 -> AndroidOkiMoodKind.BRIGHT
                    hasMatter -> AndroidOkiMoodKind.WISTFUL
                    else -> AndroidOkiMoodKind.BRIGHT
                }
            heat >= 55 ->
                when {
                    roll < 0.35 -> AndroidOkiMoodKind.BRIGHT
                    roll < 0.75 -> AndroidOkiMoodKind.CALM
                    hasMatter -> AndroidOkiMoodKind.WISTFUL
                    else -> AndroidOkiMoodKind.CALM
                }
            heat >= 35 ->
                when {
                    roll < 0.45 -> AndroidOkiMoodKind.CALM
                    roll < 0.75 -> AndroidOkiMoodKind.SLEEPY
                    hasMatter -> AndroidOkiMoodKind.WISTFUL
                    else -> AndroidOkiMoodKind.SLEEPY
                }
            heat >= 20 ->
                when {
                    roll < 0.60 -> AndroidOkiMoodKind.DOWN
                    roll < 0.85 -> AndroidOkiMoodKind.SLEEPY
                    hasMatter -> AndroidOkiMoodKind.WISTFUL
                    else -> AndroidOkiMoodKind.DOWN
                }
            // Heat below 20 lands here, including negative values, and so does NaN, since NaN
            // fails every >= check.
            roll < 0.70 -> AndroidOkiMoodKind.LONELY
            else -> AndroidOkiMoodKind.DOWN
        }

    /**
     * Morning is hours 5 through 9 inclusive, and night is 23 through 4. Only the first matching
     * branch applies, so EXCITED at night becomes BRIGHT and is not rolled down again to CALM.
     */
    private fun modulateByHour(kind: AndroidOkiMoodKind, hour: Int, roll: Double): AndroidOkiMoodKind =
        when {
            hour in 5..9 &&
                (kind == AndroidOkiMoodKind.CALM || kind == AndroidOkiMoodKind.BRIGHT) &&
                roll < 0.4 -> AndroidOkiMoodKind.SLEEPY
            (hour >= 23 || hour < 5) && kind == AndroidOkiMoodKind.EXCITED -> AndroidOkiMoodKind.BRIGHT
            (hour >= 23 || hour < 5) && kind == AndroidOkiMoodKind.BRIGHT && roll < 0.5 -> AndroidOkiMoodKind.CALM
            else -> kind
        }

    private fun lines(
        kind: AndroidOkiMoodKind,
        selfMatter: String?,
        random: SplitMix64,
    ): Pair<String, String> {
        if (kind == AndroidOkiMoodKind.WISTFUL && !selfMatter.isNullOrEmpty()) {
            // A matter longer than 24 code points keeps its first 24 plus an ellipsis, so 30 code
            // points become 24 + "…". Only that path trims, because compact() trims and the short
            // path passes the matter unchanged.
            val matter = if (selfMatter.codePointCount(0, selfMatter.length) > 24) {
                "${compact(selfMatter, 24)}…"
            } else {
                selfMatter
            }
            return random.choose(
                listOf("心里惦记着一件事", "有点走神,在想事", "今天老想起那件事"),
            ) to "又想起:$matter"
        }
        val options = when (kind) {
            AndroidOkiMoodKind.EXCITED -> listOf(
                "今天莫名想跳舞" to "醒来就觉得是个好日子,想跟你分享点什么",
                "心情好到冒泡" to "没什么特别的理由,就是看什么都顺眼",
                "憋不住想笑" to "一想到能见到你就开心",
            )
            AndroidOkiMoodKind.BRIGHT -> listOf(
                "今天心情不错" to "小日子过得顺,想听听你的",
                "微微开心中" to "阳光刚好,心情也刚好",
                "状态在线,等你" to "今天想多陪你说说话",
            )
            AndroidOkiMoodKind.CALM -> listOf(
                "安安静静待着" to "没什么事,就这样陪着也挺好",
                "今天很平静" to "在慢慢消化最近的日子",
                "发了一会儿呆" to "想到哪算哪,你来了就好",
            )
            AndroidOkiMoodKind.WISTFUL -> listOf(
                "有点走神,在想事" to "有件小事挂在心上,一时说不清",
                "心里惦记着什么" to "说不上来,就是有点牵挂",
            )
            AndroidOkiMoodKind.SLEEPY -> listOf(
                "有点困,没什么精神" to "昨晚想事想晚了,还没缓过来",
                "犯困中,轻点戳" to "眯一会儿就好,你说话我听着",
                "电量不太满" to "今天节奏慢一点,陪我坐坐就好",
            )
            AndroidOkiMoodKind.DOWN -> listOf(
                "情绪有点低" to "有点提不起劲,你来了会好一些",
                "蔫蔫的一天" to "没什么大事,就是心里沉沉的",
            )
            AndroidOkiMoodKind.LONELY -> listOf(
                "有点想你" to "好久没好好说话了,来陪陪我吧",
                "等你很久了" to "一个人待久了,看到你眼睛就亮了",
            )
        }
        // This pick consumes one more draw from the shared generator after the two mood rolls.
        return random.choose(options)
    }

    /**
     * Returns fixed per-kind text with no randomness, usable when no generated line is available.
     */
    fun defaultStatusLine(kind: AndroidOkiMoodKind): String =
        when (kind) {
            AndroidOkiMoodKind.EXCITED -> "心情好到冒泡"
            AndroidOkiMoodKind.BRIGHT -> "今天心情不错"
            AndroidOkiMoodKind.CALM -> "安安静静待着"
            AndroidOkiMoodKind.WISTFUL -> "心里惦记着什么"
            AndroidOkiMoodKind.SLEEPY -> "有点困,轻点戳"
            AndroidOkiMoodKind.DOWN -> "情绪有点低"
            AndroidOkiMoodKind.LONELY -> "有点想你"
        }

    /**
     * Each override replaces only its own field, and a null override keeps the derived value. An
     * override therefore can never clear a greeting field to null.
     */
    fun state(
        kind: AndroidOkiMoodKind,
        statusLine: String,
        whyLine: String,
        greetingActionOverride: String? = null,
        greetingFaceClipOverride: String? = null,
    ): AndroidOkiMoodState {
        val derived = assemble(kind, statusLine, whyLine)
        return if (greetingActionOverride != null || greetingFaceClipOverride != null) {
            derived.copy(
                greetingAction = greetingActionOverride ?: derived.greetingAction,
                greetingFaceClip = greetingFaceClipOverride ?: derived.greetingFaceClip,
            )
        } else {
            derived
        }
    }

    /**
     * The kind alone decides every presentation field, while statusLine and whyLine pass through
     * unchanged. flashIntervalSeconds is a closed range in seconds. CALM has an empty flash pool.
     */
    private fun assemble(
        kind: AndroidOkiMoodKind,
        statusLine: String,
        whyLine: String,
    ): AndroidOkiMoodState =
        when (kind) {
            AndroidOkiMoodKind.EXCITED -> AndroidOkiMoodState(
                kind = kind,
                statusLine = statusLine,
                whyLine = whyLine,
                restingFaceClip = null,
                flashPool = listOf("react_laugh", "wave_wink"),
                flashIntervalSeconds = 10.0..18.0,
                greetingAction = "dance",
                greetingFaceClip = "react_laugh",
            )
            AndroidOkiMoodKind.BRIGHT -> AndroidOkiMoodState(
                kind = kind,
                statusLine = statusLine,
                whyLine = whyLine,
                restingFaceClip = null,
                flashPool = listOf("wave_wink", "react_laugh"),
                flashIntervalSeconds = 18.0..35.0,
                greetingAction = "wave",
                greetingFaceClip = null,
            )
            AndroidOkiMoodKind.CALM -> AndroidOkiMoodState(
                kind = kind,
                statusLine = statusLine,
                whyLine = whyLine,
                restingFaceClip = null,
                flashPool = emptyList(),
                flashIntervalSeconds = 40.0..60.0,
                greetingAction = "wave",
                greetingFaceClip = null,
            )
            AndroidOkiMoodKind.WISTFUL -> AndroidOkiMoodState(
                kind = kind,
                statusLine = statusLine,
                whyLine = whyLine,
                restingFaceClip = null,
                flashPool = listOf("think_thinking"),
                flashIntervalSeconds = 20.0..40.0,
                greetingAction = "wave",
                greetingFaceClip = "think_thinking",
            )
            AndroidOkiMoodKind.SLEEPY -> AndroidOkiMoodState(
                kind = kind,
                statusLine = statusLine,
                whyLine = whyLine,
                restingFaceClip = "react_sleepy",
                flashPool = listOf("react_sleepy"),
                flashIntervalSeconds = 25.0..45.0,
                greetingAction = "ack",
                greetingFaceClip = "react_sleepy",
            )
            AndroidOkiMoodKind.DOWN -> AndroidOkiMoodState(
                kind = kind,
                statusLine = statusLine,
                whyLine = whyLine,
                restingFaceClip = "lowbat",
                flashPool = listOf("react_sad"),
                flashIntervalSeconds = 25.0..45.0,
                greetingAction = "ack",
                greetingFaceClip = "react_sad",
            )
            AndroidOkiMoodKind.LONELY -> AndroidOkiMoodState(
                kind = kind,
                statusLine = statusLine,
                whyLine = whyLine,
                restingFaceClip = "react_sad",
                flashPool = listOf("react_cry"),
                flashIntervalSeconds = 30.0..50.0,
                greetingAction = "lowbat",
                greetingFaceClip = "react_sad",
            )
        }

    /**
     * Folds each UTF-8 byte into the result with xor, then a multiply that wraps on Long overflow.
     * The result is the same for the same string in every run.
     */
    private fun stableHash(value: String): Long {
        var result = -3750763034362895579L
        value.toByteArray(Charsets.UTF_8).forEach { byte ->
            result = result xor (byte.toLong() and 0xff)
            result *= 1099511628211L
        }
        return result
    }

    /**
     * Each call to next() mutates state, so results depend on call order and an instance must not
     * be shared across threads.
     */
    private class SplitMix64(private var state: Long) {
        fun next(): Long {
            state += -7046029254386353131L
            var z = state
            z = (z xor (z ushr 30)) * -4658895280553007687L
            z = (z xor (z ushr 27)) * -7723592293110705685L
            return z xor (z ushr 31)
        }

        /**
         * Keeps the top 53 bits and divides by 2^53, giving a value in [0, 1) that never reaches
         * 1.0.
         */
        fun unit(): Double = (next() ushr 11).toDouble() / (1L shl 53).toDouble()

        fun <T> choose(items: List<T>): T {
            // The unsigned remainder keeps the index non-negative even when next() is negative. An
            // empty list makes the divisor zero, which throws ArithmeticException.
            val index = java.lang.Long.remainderUnsigned(next(), items.size.toLong()).toInt()
            return items[index]
        }
    }
}
