/*
 * Decides whether a chat turn should produce a document, picks recent assistant text as source
 * material, and turns generated content into a stored markdown attachment inside a chat reply. The
 * two gating functions strip spaces and then test for substrings against fixed token lists.
 * persist cleans and checks the content, hashes it, writes it through the file store, and returns
 * Success or a Failure code. failureMessage turns a failure code into a chat reply. The only
 * shared state is the constant token lists.
 */
package cn.fenroren.okichat.android

import java.security.MessageDigest

object AndroidDocumentWriteContract {
    const val SUCCESS_MESSAGE = "我写好了，放在下面这份文档里。"

    private const val DEFAULT_TITLE = "OKI 写好的文档"
    /**
     * persist checks both the content and the title against these tokens after lowercasing them,
     * and any match rejects the write.
     */
    private val FORBIDDEN_VISIBLE_TOKENS = listOf("生成者", "归属", "当前 oki profile", "profile", "文档初稿", "建议一", "prompt", "system prompt")

    // Accept deictic document references used by natural Chinese chat-to-write tasks.
    private val PRIOR_CONTEXT_TOKENS = listOf(
        "上面的", "前面的", "刚才的", "剛才的", "刚刚的", "剛剛的", "上一份", "上一版",
        "这份文档", "這份文檔", "这个文档", "這個文檔", "那份文档", "那份文檔", "把这份", "把這份",
        "把它", "根据这份", "根據這份", "基于这份", "基於這份", "写成文档", "寫成文檔",
        "整理成文档", "整理成文檔", "总结成文档", "總結成文檔", "保存成文档", "保存成文檔",
        "存成文档", "存成文檔", "写成文件", "寫成文件", "汇总成文档", "匯總成文檔",
        "生成文档", "生成文檔", "帮我存", "幫我存", "存档", "存檔", "改写成", "改寫成",
    )

    private val EXPLICIT_DOCUMENT_INTENT_TOKENS = listOf(
        "文档", "文檔", "文件", "方案", "报告", "報告", "纪要", "紀要", "请假条", "請假條",
        "合同", "协议", "協議", "通知", "公文", "邮件", "郵件", "书信", "書信", "策划", "策劃",
        "总结成", "總結成", "整理成", "写成", "寫成", "存成", "保存成", "生成一份", "写一份", "寫一份",
        "起草", "撰稿", "改写成", "改寫成", "存档", "存檔",
    )

    private val NON_DOCUMENT_CHAT_EXCLUSION_TOKENS = listOf(
        "小剧场", "来演", "对戏", "故事接龙", "默契问答", "谁是卧底", "海龟汤", "冰箱", "快手菜",
        "教我做", "菜谱", "食谱", "备忘一下", "过敏", "穿36码", "鞋码",
    )

    /**
     * Checks run in priority order: exclusions first, then prior-context tokens, then explicit
     * intent. So "小剧场文档" returns false even though it contains "文档". Only ASCII spaces are
     * removed, which lets "写 成" match "写成".
     */
    fun shouldExecuteDocumentWrite(userText: String): Boolean {
        val text = userText.trim().replace(" ", "")
        if (text.isEmpty()) return false
        if (NON_DOCUMENT_CHAT_EXCLUSION_TOKENS.any { text.contains(it) }) {
            return false
        }
        if (PRIOR_CONTEXT_TOKENS.any { text.contains(it) }) {
            return true
        }
        return EXPLICIT_DOCUMENT_INTENT_TOKENS.any { text.contains(it) }
    }

    fun recentSourceContext(
        messages: List<AndroidChatMessage>,
        anchorUserMessageId: String,
        instruction: String,
        maxMessages: Int = 24,
    ): String? {
        // Returns null unless the instruction refers back to earlier text through a prior-context
        // token.
        val trimmedInstruction = instruction.trim().replace(" ", "")
        if (trimmedInstruction.isEmpty()) return null
        if (PRIOR_CONTEXT_TOKENS.none { trimmedInstruction.contains(it) }) return null
        val anchorIndex = messages.indexOfFirst { it.id == anchorUserMessageId }
        // If the anchor id is not found, every message counts as earlier. For example, an anchor
        // at index 30 with maxMessages 24 gives the window of indices 6 to 29.
        val upper = if (anchorIndex < 0) messages.size else anchorIndex
        val window = messages.take(upper).takeLast(maxMessages)
        // A backend extract anywhere in the window takes precedence over a newer substantive
        // reply.
        val assistantExtract = window.asReversed().firstOrNull { message ->
            message.sender == AndroidChatSender.OKI &&
                message.source == "backend_document_extract"
        }?.text?.trim()
        // The fallback is the newest OKI message whose trimmed text has at least 20 characters.
        val assistantSubstantive = window.asReversed().firstOrNull { message ->
            message.sender == AndroidChatSender.OKI &&
                message.text.trim().length >= 20
        }?.text?.trim()
        val source = assistantExtract ?: assistantSubstantive
        // The source is capped at 1200 characters. An extract that trims to empty is still
        // non-null, so it blocks the fallback and the result is null.
        return source?.take(1200)?.takeIf { it.isNotEmpty() }
    }

    internal fun persist(
        actionId: String,
        profileId: String,
        title: String?,
        content: String,
        fileStore: AndroidChatAttachmentFileStore,
    ): AndroidDocumentWriteArtifactOutcome {
        val cleanedContent = content.trim()
        val cleanedTitle = title
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: DEFAULT_TITLE
        // The default title is applied before this check, so the check also covers it.
        if (cleanedContent.isEmpty() || containsForbiddenToken(cleanedContent) || containsForbiddenToken(cleanedTitle)) {
            return AndroidDocumentWriteArtifactOutcome.Failure(
                code = "DOCUMENT_WRITE_CONTENT_REJECTED",
            )
        }
        val bytes = cleanedContent.toByteArray(Charsets.UTF_8)
        // The limit is 10 MiB of UTF-8 bytes, and most Chinese characters take 3 bytes each.
        if (bytes.isEmpty() || bytes.size > 10 * 1024 * 1024) {
            return AndroidDocumentWriteArtifactOutcome.Failure(
                code = "DOCUMENT_WRITE_SIZE_INVALID",
            )
        }
        val hash = sha256(bytes)
        // The id is deterministic: the same profile, action and content always give the same id.
        // It uses the first 32 of the 64 hex digits.
        val id = "doc-backend-write-" + sha256(
            "$profileId|$actionId|$hash".toByteArray(Charsets.UTF_8),
        ).take(32)
        val draft = AndroidChatAttachment(
            assetId = id,
            kind = AndroidAttachmentKind.LONG_TEXT,
            mimeType = "text/markdown",
            byteSize = bytes.size,
            sha256 = hash,
            localDisplayName = sanitizedFileName(cleanedTitle) + ".md",
            uploadStatus = AndroidAttachmentUploadStatus.LOCAL_ONLY,
            source = "backend_document_write",
        )
        // The attachment gets its localPath only after the store returns a path. A null return
        // becomes a Failure.
        val localPath = fileStore.persist(draft, bytes)
            ?: return AndroidDocumentWriteArtifactOutcome.Failure("DOCUMENT_WRITE_PERSIST_FAILED")
        val attachment = draft.copy(localPath = localPath)
        return AndroidDocumentWriteArtifactOutcome.Success(
            message = AndroidChatMessage(
                text = SUCCESS_MESSAGE,
                sender = AndroidChatSender.OKI,
                attachments = listOf(attachment),
                source = "backend_document_write",
            ),
            attachment = attachment,
        )
    }

    /**
     * The code appears verbatim in the text the user sees.
     */
    fun failureMessage(code: String): AndroidChatMessage =
        AndroidChatMessage(
            text = "这份文档这次还没有生成成功（$code），我不能用本地模板冒充。请稍后重试，或补充受众、语气和用途后再发我一次。",
            sender = AndroidChatSender.OKI,
            source = "backend_document_write_failed",
        )

    private fun containsForbiddenToken(text: String): Boolean {
        val lower = text.lowercase()
        return FORBIDDEN_VISIBLE_TOKENS.any { token -> lower.contains(token) }
    }

    /**
     * Keeps letters and digits, including CJK, plus ". - _" and space, and replaces everything
     * else with '_'. For example, "周报/草稿" becomes "周报_草稿". Removing ".md" stops persist from
     * producing "notes.md.md".
     */
    private fun sanitizedFileName(raw: String): String {
        val clean = raw.take(80)
            .map { char -> if (char.isLetterOrDigit() || char in ".-_ ") char else '_' }
            .joinToString("")
            .trim()
            .ifEmpty { DEFAULT_TITLE }
        return clean.removeSuffix(".md")
    }

    /**
     * Produces 64 lowercase hex characters.
     */
    private fun sha256(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(data)
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
}
