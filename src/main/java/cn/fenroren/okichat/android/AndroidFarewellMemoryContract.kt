/*
 * Builds a checked AndroidFarewellMemory from chat history. make turns the messages into short
 * memory lines and passes the result to normalized, which returns null when any field breaks its
 * limits.
 */
package cn.fenroren.okichat.android

object AndroidFarewellMemoryContract {
    private val fallbackPrefix = listOf(
        "第一次被你叫出名字。",
        "认真听你说话的每一刻。",
        "那些还没说完的小事。",
        "一起等过回复的安静时间。",
        "你为这个名字按下确认的那一刻。",
    )

    fun make(
        accountId: String,
        profileId: String,
        okiName: String,
        messages: List<AndroidChatMessage>,
        hasRemainingOki: Boolean,
    ): AndroidFarewellMemory? {
        val normalizedName = okiName.trim().ifBlank { "OKI" }
        // Keeps the last six non-system, non-blank messages that do not contain the default
        // closing text, with newlines flattened and each line cut to 22 characters plus an
        // ellipsis, so a 30-character message becomes 23 characters. If nothing survives, the five
        // fallback lines plus a thank-you line give exactly six, the most normalized accepts.
        val lines = messages
            .asSequence()
            .filter { it.sender != AndroidChatSender.SYSTEM }
            .map { it.text.replace("\n", " ").trim() }
            .filter { it.isNotBlank() }
            .filterNot { it.contains("再见") }
            .toList()
            .takeLast(6)
            .map { if (it.length > 22) "${it.take(22)}…" else it }
            .ifEmpty { fallbackPrefix + "谢谢你创造了${normalizedName}。" }

        return normalized(
            AndroidFarewellMemory(
                accountId = accountId,
                profileId = profileId,
                okiName = normalizedName,
                memoryLines = lines,
                hasRemainingOki = hasRemainingOki,
            ),
        )
    }

    fun normalized(memory: AndroidFarewellMemory): AndroidFarewellMemory? {
        val accountId = normalizeAccountId(memory.accountId) ?: return null
        val profileId = memory.profileId.takeIf(AndroidAccountManagementContract::validProfileId) ?: return null
        val okiName = memory.okiName.trim().takeIf(String::isNotBlank) ?: return null
        val lines = memory.memoryLines.map(String::trim).filter(String::isNotBlank)
        // An empty list, more than six lines, or any line over 200 characters rejects the whole
        // memory rather than truncating it.
        if (lines.isEmpty() || lines.size > 6 || lines.any { it.length > 200 }) return null
        // A blank finalLine returns null from normalized itself, not just from the lambda.
        return memory.copy(
            accountId = accountId,
            profileId = profileId.trim(),
            okiName = okiName,
            memoryLines = lines,
            finalLine = memory.finalLine.trim().ifBlank { return null },
        )
    }
}
