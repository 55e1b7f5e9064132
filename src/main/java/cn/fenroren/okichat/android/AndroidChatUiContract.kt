/*
 * Derives chat-screen display rules from message and profile data: where a visual group starts,
 * sender labels, text bubbles, whether the composer can send, and attachment summaries. The avatar
 * and the catalog role both come from roleId, which checks persona metadata keys, then the display
 * name, then an appearance and gender resolve. Every function is stateless.
 */
package cn.fenroren.okichat.android

import java.util.Locale

object AndroidChatUiContract {
    private const val GROUP_GAP_MILLIS = 5L * 60L * 1000L

    /**
     * A group starts at index 0, at an out-of-range index, or when sender, physical origin or a
     * gap over five minutes differs; a gap of exactly 300000 ms stays grouped.
     */
    fun isGroupStart(messages: List<AndroidChatMessage>, index: Int): Boolean {
        if (index <= 0 || index !in messages.indices) return true
        val current = messages[index]
        val previous = messages[index - 1]
        return current.sender != previous.sender ||
            current.timestampEpochMillis - previous.timestampEpochMillis > GROUP_GAP_MILLIS ||
            current.physicalOrigin != previous.physicalOrigin
    }

    fun senderLabel(message: AndroidChatMessage, profileDisplayName: String): String {
        val physicalOrigin = message.physicalOrigin
        // Entity-archive user messages get an unknown-speaker label instead of the user label.
        if (message.sender == AndroidChatSender.USER && physicalOrigin?.isEntityArchive == true) {
            return "未知说话者"
        }
        return when (message.sender) {
            AndroidChatSender.USER -> "你"
            AndroidChatSender.OKI -> profileDisplayName
            AndroidChatSender.SYSTEM -> "系统"
        }
    }

    fun hasSendableContent(draft: String, attachmentCount: Int): Boolean =
        draft.isNotBlank() || attachmentCount > 0

    fun canQueueCatchUp(draft: String, attachmentCount: Int): Boolean =
        draft.isNotBlank() && attachmentCount == 0

    /**
     * While a reply is pending, only text without attachments passes; e.g. "hi" with one
     * attachment and pending=true gives false.
     */
    fun canSend(draft: String, attachmentCount: Int, pending: Boolean): Boolean =
        hasSendableContent(draft, attachmentCount) && (!pending || canQueueCatchUp(draft, attachmentCount))

    /**
     * A lyrics review, blank text or any audio attachment suppresses the text bubble.
     */
    fun showsTextBubble(message: AndroidChatMessage): Boolean =
        message.lyricsReview == null &&
            message.text.isNotBlank() &&
            message.attachments.none { it.kind == AndroidAttachmentKind.AUDIO }

    fun multiBubbleSegments(message: AndroidChatMessage): List<String> {
        val text = message.text
        val lines = text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
        // Splits into per-line bubbles only for non-user text of at most 96 chars, with no code
        // fence and two or three non-blank lines; "a\n\nb" yields ["a","b"], while four lines stay
        // one bubble.
        return if (
            message.sender == AndroidChatSender.USER ||
            text.length > 96 ||
            text.contains("```") ||
            lines.size !in 2..3
        ) {
            listOf(text)
        } else {
            lines
        }
    }

    fun avatarAssetName(profile: AndroidChatProfile): String? {
        val roleId = roleId(profile) ?: return null
        // Role id "xiaosen" becomes "xiaoshen" in the file name; other ids are used as they are.
        return "role_${if (roleId == "xiaosen") "xiaoshen" else roleId}_avatar.jpg"
    }

    /** The catalog role of the profile, as the avatar and the voice turns use it. */
    fun roleOption(profile: AndroidChatProfile): AndroidRoleOption =
        roleId(profile)?.let(AndroidRoleCatalog::option) ?: AndroidRoleCatalog.roles.first()

    private fun roleId(profile: AndroidChatProfile): String? {
        // The first candidate that the catalog knows wins, after trimming and lowercasing;
        // profileId is tried last.
        val metadataRole = listOf(
            profile.personaContext.optString("okiId"),
            profile.personaContext.optString("roleId"),
            profile.personaContext.optString("role_id"),
            profile.personaContext.optString("characterId"),
            profile.profileId
        ).map { it.trim().lowercase() }.firstOrNull { AndroidRoleCatalog.option(it) != null }
        // Falls back to an exact display-name match, then to the catalog's resolve.
        return metadataRole
            ?: AndroidRoleCatalog.roles.firstOrNull { it.displayName == profile.displayName }?.roleId
            ?: AndroidRoleCatalog.resolve(
                appearanceSelection = profile.personaContext.optString("appearanceSelection"),
                genderOrType = profile.personaContext.optString("gender")
            )
    }

    fun idleMoodLine(energy: Double): String =
        "${AndroidOkiEmotionContract.band(energy)} · 在线"

    fun attachmentDetail(attachment: AndroidChatAttachment): String =
        when (attachment.kind) {
            // Dimensions appear only when both are set; 800×600 at 2048 bytes gives "800×600 · 2.0
            // KB".
            AndroidAttachmentKind.IMAGE -> listOfNotNull(
                attachment.width?.let { width ->
                    attachment.height?.let { height -> "${width}×${height}" }
                },
                formatBytes(attachment.byteSize)
            ).joinToString(" · ")

            // toInt truncates, so 3.9 seconds shows as 3.
            AndroidAttachmentKind.AUDIO -> attachment.durationSeconds
                ?.let { "${it.toInt()} 秒" } ?: "语音消息"

            AndroidAttachmentKind.LONG_TEXT -> formatBytes(attachment.byteSize)
        }

    /**
     * Fixed ids keep the preview stable, and the one-second gap groups both messages.
     */
    fun previewMessages(nowEpochMillis: Long): List<AndroidChatMessage> = listOf(
        AndroidChatMessage(
            id = "11111111-1111-1111-1111-111111111111",
            text = "我在。喵🐈 今天也会认真听你说。",
            sender = AndroidChatSender.OKI,
            timestampEpochMillis = nowEpochMillis
        ),
        AndroidChatMessage(
            id = "22222222-2222-2222-2222-222222222222",
            text = "你可以接着刚才的话题，也可以告诉我一件想让我记住的小事。",
            sender = AndroidChatSender.OKI,
            timestampEpochMillis = nowEpochMillis + 1000L
        )
    )

    /**
     * Uses binary units, so 1536 bytes gives "1.5 KB". Locale.US keeps the dot as the decimal
     * separator.
     */
    private fun formatBytes(byteSize: Int): String {
        val mib = 1024.0 * 1024.0
        if (byteSize >= mib) return "%.1f MB".format(Locale.US, byteSize / mib)
        val kib = 1024.0
        return if (byteSize >= kib) "%.1f KB".format(Locale.US, byteSize / kib) else "$byteSize B"
    }
}
