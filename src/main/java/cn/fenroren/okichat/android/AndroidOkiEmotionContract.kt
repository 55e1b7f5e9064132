/*
 * Pure energy rules on a 0–100 scale: clamping, damped gains, stepped inactivity decay, percent
 * rounding, and the band label and explanatory text shown for a value.
 */
package cn.fenroren.okichat.android

import kotlin.math.roundToInt

internal object AndroidOkiEmotionContract {
    const val DEFAULT_ENERGY = 70.0

    const val DANCE_THRESHOLD = 80.0

    private const val ATTACHMENT_DELTA = 0.80
    private const val HOUR_MILLIS = 60L * 60L * 1_000L

    fun userDelta(text: String, hasAttachment: Boolean): Double = 0.0

    /**
     * Clamps the start, adds the damped delta, then clamps again; for example 80 with +10 becomes
     * 80 + 4.5 = 84.5.
     */
    fun adjusted(currentEnergy: Double, delta: Double): Double =
        (currentEnergy.coerceIn(0.0, 100.0) + effectiveDelta(delta, currentEnergy)).coerceIn(0.0, 100.0)

    /**
     * Decay comes in steps, not at a rate: 5 hours idle gives 7.0, 30 hours gives 20.0, and
     * negative or sub-hour spans give 0.0.
     */
    fun inactivityDecay(elapsedMillis: Long): Double = when {
        elapsedMillis >= 24 * HOUR_MILLIS -> 20.0
        elapsedMillis >= 12 * HOUR_MILLIS -> 12.0
        elapsedMillis >= 4 * HOUR_MILLIS -> 7.0
        elapsedMillis >= HOUR_MILLIS -> 3.0
        else -> 0.0
    }

    fun effectiveDelta(delta: Double, currentEnergy: Double): Double {
        // Only gains are damped, more strongly as energy rises; losses pass through whole, so at
        // 90 a +10 adds 2.5 but a −10 removes 10.
        if (delta <= 0.0) return delta
        return when {
            currentEnergy >= 85.0 -> delta * 0.25
            currentEnergy >= 70.0 -> delta * 0.45
            currentEnergy >= 55.0 -> delta * 0.70
            else -> delta
        }
    }

    fun percent(energy: Double): Int = energy.coerceIn(0.0, 100.0).roundToInt()

    fun band(energy: Double): String = when {
        energy >= 90.0 -> "非常开心"
        energy >= 80.0 -> "开心活跃"
        energy >= 70.0 -> "好奇微开心"
        energy >= 55.0 -> "稳定在线"
        energy >= 35.0 -> "安静偏低"
        energy >= 20.0 -> "有点低落"
        else -> "需要陪伴"
    }

    /**
     * The band is taken from the rounded percent so label and number agree: 89.6 shows 90% and the
     * 90+ label, not the 80–89 one.
     */
    fun detailMessage(displayName: String, subjectPronoun: String, energy: Double): String = """
        当前情绪值：${percent(energy)}%
        状态：${band(percent(energy).toDouble())}

        出生默认：所有新角色出生时默认 70%，对应“好奇微开心”——刚醒来，对这个世界和你有好奇，也有一点开心，但还不是亢奋。

        怎么提升：多和$displayName 聊天、夸夸$subjectPronoun、表达感谢、发图片/文件、接通语音或 3D 通话。长一点、真诚一点的互动加得更多。

        会下降的情况：长时间不互动，或出现明显负面、责骂、讨厌类表达。后续交流会让情绪值自然升高或降低。

        分段：90+ 非常开心；80-89 开心活跃；70-79 好奇微开心；55-69 稳定在线；35-54 安静偏低；20-34 有点低落；0-19 需要陪伴。

        提升的好处：$displayName 会更活跃、更愿意回应你；通话里的情绪表现会更明亮。情绪值达到 80% 左右时，3D 通话里还会触发更开心的动作表现。
    """.trimIndent()
}
