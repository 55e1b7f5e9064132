/*
 * Keeps assistant replies consistent in the chat list: it detects duplicate replies, places a
 * reply right after the user message it answers, splits reply text into capped bubbles with stable
 * per-segment ids and pacing delays, and merges rapid user follow-ups. It also parses single
 * server-sent-event lines into comment, delta or done frames, and keeps no state between calls.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import kotlin.math.abs

object AndroidChatReplyIntegrity {
    private const val DUPLICATE_WINDOW_MILLIS = 15 * 60 * 1000L

    /** 气泡最多段数。 */
    const val MAX_BUBBLE_SEGMENTS = 4

    /** 快速追发的用户消息可合并的时间窗口（毫秒）。 */
    const val RAPID_FOLLOWUP_MERGE_WINDOW_MILLIS = 1500L

    /** 段间节奏：各段对应的延迟，超出的段沿用最后一个值。 */
    private val BREATHING_DELAYS_MS = longArrayOf(650L, 750L, 850L)

    /**
     * A matching id is always a duplicate. Otherwise, with an anchor, only OKI messages between
     * the anchor and the next user message are compared; without one, the eight most recent OKI
     * messages within fifteen minutes of the reply are compared by key.
     */
    fun shouldSuppressDuplicate(
        existing: List<AndroidChatMessage>,
        reply: AndroidChatMessage,
        anchorUserMessageId: String? = null
    ): Boolean {
        if (existing.any { it.id == reply.id }) return true
        val replyText = duplicateKey(reply.text)
        // Keys shorter than eight characters are never suppressed unless the id matched.
        if (replyText.length < 8) return false
        if (anchorUserMessageId != null) {
            val anchorIndex = existing.indexOfFirst { it.id == anchorUserMessageId }
            // An anchor missing from the list means no duplicate, with no fallback to the
            // time-window check.
            if (anchorIndex < 0) return false
            val upcomingUserIndex = (anchorIndex + 1 until existing.size)
                .firstOrNull { existing[it].sender == AndroidChatSender.USER }
            // Example: anchor at index 2 and next user message at index 5 compares indices 3 and
            // 4; with no later user message the range runs to the end.
            return existing.subList(anchorIndex + 1, upcomingUserIndex ?: existing.size).any { message ->
                message.sender == AndroidChatSender.OKI && duplicateKey(message.text) == replyText
            }
        }
        return existing.asReversed().asSequence()
            .filter { it.sender == AndroidChatSender.OKI }
            .take(8)
            .any { message ->
                abs(message.timestampEpochMillis - reply.timestampEpochMillis) <= DUPLICATE_WINDOW_MILLIS &&
                    duplicateKey(message.text) == replyText
            }
    }

    /**
     * 回复气泡插在锚点用户条与「下一条用户条」之间。
     * 若锚点之后没有用户条，则追加到末尾。
     */
    fun insertingCausalReply(
        reply: AndroidChatMessage,
        existing: List<AndroidChatMessage>,
        anchorUserMessageId: String?
    ): List<AndroidChatMessage> {
        if (anchorUserMessageId != null) {
            val anchorIndex = existing.indexOfFirst { it.id == anchorUserMessageId }
            if (anchorIndex >= 0) {
                // Example: list [U1, A1, U2] with anchor U1 inserts the reply at index 2, before
                // U2; a null or unknown anchor appends instead.
                val insertIndex = ((anchorIndex + 1) until existing.size)
                    .firstOrNull { existing[it].sender == AndroidChatSender.USER }
                if (insertIndex == null) {
                    return existing + reply
                }
                return existing.toMutableList().apply { add(insertIndex, reply) }
            }
        }
        return existing + reply
    }

    /**
     * 将回复拆成多个气泡。
     * 超过 320 字符、含代码块或 URL 时保持单段。
     */
    fun splitIntoBubbleSegments(rawText: String, maxBubbles: Int = MAX_BUBBLE_SEGMENTS): List<String> {
        val normalized = rawText
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .trim()
        if (normalized.isEmpty()) return emptyList()
        if (normalized.length > 320 ||
            normalized.contains("```") ||
            normalized.contains("http://") ||
            normalized.contains("https://")
        ) {
            return listOf(normalized)
        }
        val paragraphs = normalized
            .split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // A single non-empty paragraph is returned alone; if filtering left none, the normalized
        // text is returned.
        if (paragraphs.size <= 1) return listOf(paragraphs.firstOrNull() ?: normalized)
        val cap = maxBubbles.coerceAtLeast(1)
        if (paragraphs.size <= cap) return paragraphs
        // Overflow folds into the last bubble: five paragraphs with cap 4 give three single
        // bubbles plus one joining the last two with a newline; a cap below one acts as one and
        // joins everything.
        val head = paragraphs.take(cap - 1)
        val tail = paragraphs.drop(cap - 1).joinToString("\n")
        return head + tail
    }

    fun deterministicSegmentMessageId(primaryMessageId: String, segmentIndex: Int): String {
        // Segment 0 keeps the primary id; later segments get a name-based UUID from the lowercased
        // primary id and index, so the same inputs always give the same id.
        if (segmentIndex <= 0) return primaryMessageId
        val raw = "bubble-seg:${primaryMessageId.lowercase(Locale.ROOT)}:$segmentIndex"
        return UUID.nameUUIDFromBytes(raw.toByteArray(Charsets.UTF_8)).toString()
    }

    /**
     * Indices are clamped into the table: a negative index gives 650 ms, index 5 reuses the last
     * 850 ms.
     */
    fun breathingDelayMillis(segmentIndex: Int): Long =
        BREATHING_DELAYS_MS[segmentIndex.coerceIn(0, BREATHING_DELAYS_MS.lastIndex)]

    fun mergeUserTexts(firstText: String, secondText: String): String {
        val first = firstText.trim()
        val second = secondText.trim()
        return when {
            first.isEmpty() -> second
            second.isEmpty() -> first
            else -> "$first\n$second"
        }
    }

    fun filterHistoryExcludingMergedIds(
        messages: List<AndroidChatMessage>,
        mergedClientMessageIds: List<String>,
        currentClientMessageId: String
    ): List<AndroidChatMessage> {
        // Matching ignores case; merged ids are also trimmed, while the current id and message ids
        // are not.
        val excluded = buildSet {
            add(currentClientMessageId.lowercase(Locale.ROOT))
            mergedClientMessageIds.forEach { add(it.trim().lowercase(Locale.ROOT)) }
        }
        return messages.filter { it.id.lowercase(Locale.ROOT) !in excluded }
    }

    internal fun parseSseLine(rawLine: String): AndroidChatSseFrame? {
        val line = rawLine.trimEnd(*charArrayOf())
        if (line.isBlank()) return null
        if (line.startsWith(":")) return AndroidChatSseFrame.Comment
        if (!line.startsWith("data:")) return null
        val payload = line.removePrefix("data:").trim()
        // An empty payload, the [DONE] marker or unparsable JSON all yield null.
        if (payload.isEmpty() || payload == "[DONE]") return null
        val json = runCatching { JSONObject(payload) }.getOrNull() ?: return null
        // A done frame wins over any delta in the same payload; text stays null when absent or
        // JSON null, and blank error fields become null.
        if (json.optBoolean("done", false)) {
            return AndroidChatSseFrame.Done(
                rawJsonText = payload,
                text = if (json.has("text") && !json.isNull("text")) json.optString("text") else null,
                errorCode = json.optJSONObject("error")?.optString("code")?.takeIf { it.isNotBlank() },
                errorMessage = json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
            )
        }
        val delta = json.optString("delta")
        if (delta.isNotEmpty()) {
            return AndroidChatSseFrame.Delta(
                text = delta,
                sentenceExpression = json.optString("sentenceExpression").takeIf { it.isNotBlank() }
            )
        }
        return null
    }

    /**
     * Both reply and stored texts pass through this key, so comparison ignores case and
     * surrounding whitespace.
     */
    private fun duplicateKey(text: String): String =
        text.trim().replace(Regex(""), " ").lowercase(Locale.ROOT)

    /**
     * 仅满足这些条件时，才可取消第 1 条并与第 2 条合并：
     * - 第 1 条气泡尚未展示；
     * - 两条之间的时间差在合并窗口内；
     * - 两条消息都没有附件或副作用。
     */
    fun shouldCancelAndMergeRapidFollowup(
        elapsedMillis: Long,
        firstBubblePresented: Boolean,
        firstHasAttachmentsOrSideEffects: Boolean,
        secondHasAttachmentsOrSideEffects: Boolean
    ): Boolean =
        !firstBubblePresented &&
            elapsedMillis in 0..RAPID_FOLLOWUP_MERGE_WINDOW_MILLIS &&
            !firstHasAttachmentsOrSideEffects &&
            !secondHasAttachmentsOrSideEffects
}
