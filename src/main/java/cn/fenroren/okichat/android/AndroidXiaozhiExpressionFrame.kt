/*
 * Turns a JSON behavior frame into a checked expression frame, and returns null when any check
 * fails. The companion's contract string and its set of allowed semantics are what `parse` tests
 * against. The capability constants are not read anywhere in this file.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject
import java.util.UUID

internal data class AndroidXiaozhiExpressionFrame(
    val sessionId: String,
    val turn: Int,
    val generation: Int,
    val sequence: Int,
    val semantic: String,
    val sentenceIndex: Int? = null,
) {
    companion object {
        const val CONTRACT = "oki.xiaozhi_expression.v1"
        const val CAPABILITY = "life_force_xiaozhi_v1"
        const val DIRECT_CAPABILITY = "life_force_direct_v1"
        const val SENTENCE_CAPABILITY = "life_force_xiaozhi_sentence_v1"
        val SEMANTICS = setOf(
            "happy",
            "thinking",
            "sleepy",
            "wink",
            "neutral",
            "surprise",
            "smile",
            "nod",
            "confused",
        )

        /**
         * Any unexpected value returns null instead of throwing. A wrong type or contract, a
         * session id that is not a UUID, an unknown semantic or source, or a bad counter all give
         * null.
         */
        fun parse(raw: JSONObject): AndroidXiaozhiExpressionFrame? {
            if (raw.optString("type") != "behavior_frame") return null
            val expression = raw.optJSONObject("xiaozhi_expression") ?: return null
            if (expression.optString("contract") != CONTRACT) return null
            val sessionId = expression.optString("session_id").takeIf {
                runCatching { UUID.fromString(it) }.isSuccess
            } ?: return null
            val semantic = expression.optString("semantic").takeIf { it in SEMANTICS } ?: return null
            // The source is checked against the three allowed values but is not kept in the frame.
            val source = expression.optString("source").takeIf {
                it == "mood" || it == "sentence" || it == "dialogue_act"
            } ?: return null
            // A missing counter defaults to -1, which the check below rejects. Sequence must be at
            // least 1, so a sequence of 0 is rejected while a turn of 0 is allowed.
            val turn = expression.optInt("turn", -1)
            val generation = expression.optInt("generation", -1)
            val sequence = expression.optInt("sequence", -1)
            if (turn < 0 || generation < 0 || sequence <= 0) return null
            // This is null only when the key is absent. A present but non-numeric value becomes 0,
            // because that is `optInt`'s fallback.
            val sentenceIndex = expression.takeIf { it.has("sentence_index") }?.optInt("sentence_index")
            return AndroidXiaozhiExpressionFrame(sessionId, turn, generation, sequence, semantic, sentenceIndex)
        }
    }
}
