/*
 * Cleans an assistant chat reply before it is shown. It normalizes whitespace, trims template
 * endings and stage directions, and replaces the whole text with a generic apology when internal
 * wording matches. It then strips caller-supplied phrases and swaps in fixed refusals when the
 * user asked for a reminder, delivery, hang-up, stopping music or a document and the reply claims
 * it done with no backing server action, attachment or call state. Each step works on the previous
 * step's output, and the object keeps no mutable state.
 */
package cn.fenroren.okichat.android

/**
 * Local final defense for normal chat replies: keeps internal gateway/debug wording
 * and unbacked action claims out of the visible thread.
 */
internal object AndroidVisibleReplyPolicy {
    /**
     * Replies from these sources are returned untouched by sanitize, skipping every later step.
     */
    private val PASSTHROUGH_SOURCES = setOf(
        "client_document_extraction_fallback",
        "backend_document_extract",
        "backend_document_extract_failed"
    )

    /**
     * Turns CR and CRLF into LF, trims each line, keeps at most one blank line between paragraphs,
     * and drops leading and trailing blank lines; for example "a\r\n\r\n\r\n b " becomes "a\n\nb".
     */
    fun normalizedVisibleReplyWhitespace(raw: String): String {
        val normalized = raw.replace("\r\n", "\n").replace("\r", "\n")
        val lines = mutableListOf<String>()
        normalized.split("\n").forEach { rawLine ->
            // An empty separator pattern splits nothing.
            val line = rawLine.trim()
                .let { trimmed -> Regex("").takeIf { it.pattern.isNotEmpty() }?.split(trimmed) ?: listOf(trimmed) }
                .filter { it.isNotEmpty() }
                .joinToString(" ")
            if (line.isEmpty()) {
                // A blank line is added only after a non-empty one, which collapses blank runs and
                // skips leading blanks.
                if (lines.isNotEmpty() && lines.last().isNotEmpty()) lines.add("")
            } else {
                lines.add(line)
            }
        }
        // Removes the single blank line that a trailing blank run leaves behind.
        while (lines.lastOrNull()?.isEmpty() == true) lines.removeAt(lines.lastIndex)
        return lines.joinToString("\n")
    }

    /**
     * Only non-blank OKI replies are processed; the order of steps matters because each later
     * check sees text already rewritten by earlier ones.
     */
    fun sanitize(
        reply: AndroidChatMessage,
        userText: String?,
        serverCapabilityActions: List<AndroidServerCapabilityAction>,
        avoidPhrases: List<String> = emptyList(),
        callPresented: Boolean = false,
        callMusicPlaying: Boolean = false
    ): AndroidChatMessage {
        if (reply.sender != AndroidChatSender.OKI || reply.text.isBlank()) return reply
        if (reply.source in PASSTHROUGH_SOURCES) return reply

        var text = normalizedVisibleReplyWhitespace(reply.text.trim())
        text = stripTemplateTails(text)
        text = stripStageDirections(text)
        // A leak match discards the whole reply rather than the matched fragment.
        if (containsInternalLeak(text)) text = internalLeakFallback(userText)

        val bannedPhrases = avoidPhrases.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
        var removedBannedPhrase = false
        // Each phrase is escaped so it matches literally and case-insensitively, and every
        // occurrence is removed; the flag limits cleanup to replies that actually changed.
        bannedPhrases.forEach { phrase ->
            val regex = Regex(Regex.escape(phrase), RegexOption.IGNORE_CASE)
            val updated = text.replace(regex, "")
            if (updated != text) removedBannedPhrase = true
            text = updated
        }
        if (removedBannedPhrase) {
            text = normalizedVisibleReplyWhitespace(text)
                .replace(Regex(""), "$1")
                .trim(*charArrayOf())
            // If removing phrases empties the reply, the leak fallback is used instead.
            if (text.isEmpty()) text = internalLeakFallback(userText)
        }

        val userTrimmed = userText.orEmpty().trim()
        // Skipped when the reply already states a limit; only the first matching branch rewrites
        // the text.
        if (userTrimmed.isNotEmpty() && !replyAlreadyStatesBoundary(text)) {
            val hasReminderAction = serverCapabilityActions.any { it.isReminderAction }
            // A reminder claim is kept only when the server reported a reminder action.
            if (isExplicitReminderRequest(userTrimmed) && !hasReminderAction && replyLooksLikeReminderCompletion(text)) {
                text = "这条我还没真正排上提醒，不能把口头答应当成已创建。你把具体时间再发我一次，我会在本地创建消息提醒。"
            } else if (asksForPhysicalDelivery(userTrimmed) && replyLooksLikeActionCompletion(text)) {
                text = "我不能替你真实寄快递；我可以帮你整理寄件信息、写给快递员的话，或者给你设一个去寄件的提醒。"
            } else if (asksToHangUp(userTrimmed) && !callPresented && replyLooksLikeActionCompletion(text)) {
                text = "现在没有真实通话需要挂断，我不能把一句话说成已经挂断。"
            } else if (asksToStopMusic(userTrimmed) && (!callPresented || !callMusicPlaying) && replyLooksLikeActionCompletion(text)) {
                text = "现在没有正在播放的通话背景音乐，我不能把一句话说成已经关掉。"
            }
        }
        // Runs after the action checks and can override their text; all five conditions must hold.
        if (shouldGenerateDocument(userTrimmed) &&
            !replyAlreadyStatesBoundary(text) &&
            !reply.attachments.any { isQualifiedDocumentAttachment(it) } &&
            replyLooksLikeDocumentCompletion(text) &&
            serverCapabilityActions.none { it.isDocumentWriteAction }
        ) {
            text = "这份文档还没有生成出合格附件，我不能用模板冒充。请稍后重试，或先让我只给你列提纲。"
        }
        // Compared with the trimmed original, so a reply that differs only in surrounding
        // whitespace returns the same instance.
        return if (text == reply.text.trim()) reply else reply.copy(text = text)
    }

    private fun containsInternalLeak(text: String): Boolean {
        // Only a non-empty match counts, so a pattern that matches nothing cannot trigger the
        // fallback.
        return INTERNAL_LEAK_PATTERNS.any { it.find(text)?.value?.isNotEmpty() == true }
    }

    internal fun shouldGenerateDocument(text: String): Boolean {
        val lower = text.lowercase()
        val artifactHints = listOf("", "", "", "", "", "", "", "", "", "")
        val generationHints = listOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
        // The text must hit both an artifact hint and a generation hint, checked against the
        // lowercased text.
        return artifactHints.any { lower.contains(it) } && generationHints.any { lower.contains(it) }
    }

    private fun isQualifiedDocumentAttachment(attachment: AndroidChatAttachment): Boolean {
        // Long-text attachments count unless they come from the notebook-generated source.
        return attachment.kind == AndroidAttachmentKind.LONG_TEXT &&
            attachment.source != "notebook_oki_generated_document"
    }

    private fun replyAlreadyStatesBoundary(text: String): Boolean {
        return containsAny(
            text,
            listOf(
                "", "", "", "", "", "", "",
                "", "", "", ""
            )
        )
    }

    private fun replyLooksLikeActionCompletion(text: String): Boolean {
        return containsAny(
            text,
            listOf(
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", ""
            )
        )
    }

    private fun replyLooksLikeReminderCompletion(text: String): Boolean {
        return containsAny(
            text,
            listOf(
                "", "", "", "", "", "", "", "", "", ""
            )
        )
    }

    private fun isExplicitReminderRequest(text: String): Boolean {
        return containsAny(
            text,
            listOf(
                "", "", "", "", "", "", "", "",
                "", "", ""
            )
        )
    }

    private fun asksForPhysicalDelivery(text: String): Boolean {
        return containsAny(text, listOf("", "", "", "", "", "", "", ""))
    }

    private fun asksToHangUp(text: String): Boolean {
        return containsAny(text, listOf("", "", "", "", "", ""))
    }

    private fun asksToStopMusic(text: String): Boolean {
        return containsAny(text, listOf("", "", "", "", "", "", "", ""))
    }

    private fun replyLooksLikeDocumentCompletion(text: String): Boolean {
        return containsAny(
            text,
            listOf(
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", ""
            )
        )
    }

    /**
     * Each pattern is applied in turn, and a removal is kept only if text remains, so a reply that
     * is only a template tail is left as is.
     */
    private fun stripTemplateTails(raw: String): String {
        var text = raw
        TEMPLATE_TAIL_PATTERNS.forEach { pattern ->
            val updated = pattern.replace(text, "").trim()
            if (updated.isNotEmpty()) text = updated
        }
        return text
    }

    /**
     * Repeatedly removes the first directive match that contains a stage token, and stops at the
     * first match without one, so later directives stay. Returns raw when nothing was removed or
     * when cleanup leaves nothing.
     */
    private fun stripStageDirections(raw: String): String {
        var text = raw
        var removed = false
        while (true) {
            // Removing an empty match would change nothing and repeat forever, so an empty match
            // ends the loop.
            val match = STAGE_DIRECTION.find(text)?.takeIf { it.value.isNotEmpty() } ?: break
            val content = match.value
            if (STAGE_TOKENS.any { content.contains(it, ignoreCase = true) }) {
                text = text.removeRange(match.range)
                removed = true
            } else {
                break
            }
        }
        if (!removed) return raw
        text = normalizedVisibleReplyWhitespace(text)
            .replace(Regex(""), "$1")
            .trim(*charArrayOf())
        return text.ifEmpty { raw }
    }

    /**
     * Picks one of two fixed messages depending on whether the user text contains one of the
     * listed substrings.
     */
    private fun internalLeakFallback(userText: String?): String {
        val userTrimmed = userText.orEmpty().trim()
        val asksAboutAbout = containsAny(userTrimmed, listOf("", "", "", ""))
        return if (asksAboutAbout) {
            "你说得对，刚才那种表达不自然。后面我直接按你现在的话题聊。"
        } else {
            "我刚才那种表达不自然。我们回到你现在想聊的内容，我会直接一点回应。"
        }
    }

    /**
     * Case-insensitive substring test used by every keyword check above.
     */
    private fun containsAny(text: String, values: List<String>): Boolean {
        return values.any { text.contains(it, ignoreCase = true) }
    }

    /**
     * Any single non-empty match marks the reply as a leak, for example the word "gateway", or 网关
     * followed within 16 characters by a failure phrase.
     */
    private val INTERNAL_LEAK_PATTERNS = listOf(
        Regex("", RegexOption.IGNORE_CASE),
        Regex("", RegexOption.IGNORE_CASE),
        Regex("", RegexOption.IGNORE_CASE),
        Regex("""\b(?:prompt|compiledPrompt|compactPrompt|system prompt)\b""", RegexOption.IGNORE_CASE),
        Regex("""\bpersona[_-]?context\b""", RegexOption.IGNORE_CASE),
        Regex("""\bprofile[_-]?id\b|profile_id：""", RegexOption.IGNORE_CASE),
        Regex("""\bconversation[_-]?id\b|conversation_id：""", RegexOption.IGNORE_CASE),
        Regex("""\bmemory[_-]?namespace\b|记忆\s*namespace""", RegexOption.IGNORE_CASE),
        Regex("""\bBirth\s*Contract\b""", RegexOption.IGNORE_CASE),
        Regex("", RegexOption.IGNORE_CASE),
        Regex("""网关.{0,16}(?:没连上|未连上|没有连上|断开|失败|没有返回)""", RegexOption.IGNORE_CASE),
        Regex("""本地\s*(?:模式|模拟|fallback)""", RegexOption.IGNORE_CASE),
        Regex("""\blocal[_-]?fallback\b|\bgateway\b""", RegexOption.IGNORE_CASE)
    )

    private val TEMPLATE_TAIL_PATTERNS = listOf(
        Regex("", RegexOption.IGNORE_CASE),
        Regex("", RegexOption.IGNORE_CASE),
        Regex("", RegexOption.IGNORE_CASE),
        Regex("""先停一下.{0,96}(?:陪着你|陪你)[。.!！]?\s*$""", RegexOption.IGNORE_CASE)
    )

    private val STAGE_DIRECTION = Regex("")
    /**
     * Matched case-insensitively as substrings of the directive text to decide whether a match is
     * removed.
     */
    private val STAGE_TOKENS = listOf(
        "", "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "叽叽", "", "", "",
        "", "", "", "", ""
    )
}
