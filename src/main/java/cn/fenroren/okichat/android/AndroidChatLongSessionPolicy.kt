/*
 * Holds rendering limits and pure helpers that keep long chats cheap to render. The helpers choose
 * where the visible tail of messages starts under count and character budgets, fold long bodies
 * into previews, and clamp drafts. They also clip voice captions to their tail and split text into
 * reader paragraphs. No state is kept, and several helpers avoid cutting a UTF-16 surrogate pair.
 */
package cn.fenroren.okichat.android

/**
 * 历史会话长列表降内存优化：集中管理「初始仅渲染尾部」「向上分页」「超长折叠」三大策略。
 *
 * 这里给的是**纯策略常量与切片辅助函数**，不引入 UI 依赖。
 */
object AndroidChatLongSessionPolicy {
    /** 进页首屏最多渲染多少条消息。 */
    const val INITIAL_MAX_MESSAGES: Int = 80

    /**
     * 首屏窗口内累计总字数预算。
     * 一条消息本身超过该预算时，仍保证至少渲染 1 条（从尾部往前收敛）。
     */
    const val INITIAL_MAX_CHARS: Int = 20_000

    /** 「上滑加载更早消息」每次追加多少条。 */
    const val PAGE_STEP_MESSAGES: Int = 60

    /** 上滑加载分页的累计总字数预算。 */
    const val PAGE_STEP_CHARS: Int = 12_000

    /** 超过该行数后折叠正文。 */
    const val FOLD_MAX_LINES: Int = 14
    /** 正文超过该字数也折叠。 */
    const val FOLD_MAX_CHARS: Int = 600

    /** Composer 单条草稿的硬上限字数。 */
    const val COMPOSER_HARD_CAP_CHARS: Int = 6_000
    /** 草稿达到该长度时视为接近上限。 */
    const val COMPOSER_WARN_CHARS: Int = 4_000

    /** 降级一级：尾部保留的消息条数上限。 */
    const val DEGRADED_L1_MAX_MESSAGES: Int = 30
    /** L1 尾部的累计字数上限。 */
    const val DEGRADED_L1_MAX_CHARS: Int = 8_000

    /** 降级二级：尾部保留的消息条数与累计字数上限。 */
    const val DEGRADED_L2_MAX_MESSAGES: Int = 15
    /**
     * Level two halves the level-one limits on both message count and characters.
     */
    const val DEGRADED_L2_MAX_CHARS: Int = 4_000

    /** 语音录制最长秒数。 */
    const val VOICE_RECORDING_MAX_SECONDS: Double = 60.0

    /** 单条绑定语音转写：未展开时最多渲染的尾部字数。 */
    const val VOICE_CAPTION_MAX_CHARS: Int = 320

    /**
     * 从尾部往前累积，在消息条数与累计字数双重上限内返回可见起点（含）。
     * 入参顺序与 `displayedMessages` 一致（老→新）。
     */
    fun boundedStartIndex(
        messages: List<AndroidChatMessage>,
        maxCount: Int,
        maxChars: Int,
    ): Int {
        // The result is the index of the oldest visible message. For lengths [5000, 9000, 8000]
        // with a 20,000 budget, index 2 gives 8000 and index 1 gives 17000, but index 0 would
        // reach 22000, so the result is 1.
        if (messages.isEmpty()) return 0
        val countCap = maxCount.coerceAtLeast(1)
        val charCap = maxChars.coerceAtLeast(1)
        var acc = 0
        var start = messages.size
        for (i in messages.lastIndex downTo 0) {
            // Empty messages still count as one character.
            val len = messages[i].text.length.coerceAtLeast(1)
            val nextAcc = acc + len
            val nextCount = (messages.size - i)
            // The newest message is always included, even if it alone exceeds either cap.
            if (i != messages.lastIndex) {
                if (nextCount > countCap) break
                if (nextAcc > charCap) break
            }
            acc = nextAcc
            start = i
        }
        return start
    }

    /** 判断正文是否需要折叠：超过字数或行数阈值即折。 */
    fun shouldFold(text: String): Boolean {
        if (text.length > FOLD_MAX_CHARS) return true
        var lines = 1
        for (ch in text) if (ch == '\n') {
            // Fourteen newlines make 15 lines, which exceeds FOLD_MAX_LINES and folds.
            lines++
            if (lines > FOLD_MAX_LINES) return true
        }
        return false
    }

    /** 折叠态要渲染的前缀文本（以行数或字数交给较严格者为准），并附尾部省略号语义。 */
    fun foldedPreview(text: String): String {
        if (!shouldFold(text)) return text
        val cap = minOf(text.length, FOLD_MAX_CHARS + 2)
        val builder = StringBuilder(cap)
        var lines = 1
        for (i in text.indices) {
            if (builder.length >= FOLD_MAX_CHARS) break
            val c = text[i]
            if (c == '\n') {
                lines++
                if (lines > FOLD_MAX_LINES) break
            } else if (Character.isHighSurrogate(c) && i + 1 < text.length && builder.length + 2 > FOLD_MAX_CHARS) {
                // A high surrogate at position 599 would leave its pair half-copied, so copying
                // stops before it.
                break
            }
            builder.append(c)
        }
        // Trailing whitespace is trimmed so the ellipsis follows visible text.
        return builder.toString().trimEnd() + "…"
    }

    /** 草稿 clamp：超限返回截断文本 + 是否越界标记。 */
    fun clampDraft(text: String): Pair<String, Boolean> =
        if (text.length <= COMPOSER_HARD_CAP_CHARS) text to false
        else text.substring(0, if (Character.isHighSurrogate(text[COMPOSER_HARD_CAP_CHARS - 1])) COMPOSER_HARD_CAP_CHARS - 1 else COMPOSER_HARD_CAP_CHARS) to true

    /** 草稿是否已接近上限。 */
    fun isDraftNearCap(text: String): Boolean = text.length >= COMPOSER_WARN_CHARS

    /** 仅保留语音转写末尾段落，拼「…」前缀。 */
    fun clippedCaptionTail(text: String, maxChars: Int = VOICE_CAPTION_MAX_CHARS): String {
        val limit = maxChars.coerceAtLeast(8)
        if (text.length <= limit) return text
        val head = "…"
        val tailLen = limit - head.length
        // The tail is limit minus 1 characters, so the result fits the limit. For a 400-char text
        // with limit 320, start is 81, moved to 82 if it lands on a low surrogate.
        val start = (text.length - tailLen).let { if (Character.isLowSurrogate(text[it.coerceAtLeast(0)])) it + 1 else it }.coerceIn(0, text.length)
        return head + text.substring(start)
    }

    /** 将正文按行拆成段落，超长段再按 480 字切块（不拆开代理对）。 */
    fun splitReaderParagraphs(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        // CRLF and lone CR are normalized so every line ending splits the same way.
        val normalized = text.replace("\r\n", "\n").replace("\r", "\n")
        val out = ArrayList<String>()
        for (block in normalized.split("\n")) {
            // Empty lines are kept as empty paragraphs.
            if (block.length <= 480) {
                out.add(block)
            } else {
                var start = 0
                while (start < block.length) {
                    var end = minOf(start + 480, block.length)
                    // If a chunk would end between a surrogate pair, it ends one character
                    // earlier, and start always advances by at least one.
                    if (end < block.length && Character.isLowSurrogate(block[end])) end--
                    out.add(block.substring(start, end))
                    start = end.coerceAtLeast(start + 1)
                }
            }
        }
        return out
    }
}
