/*
 * Detects two kinds of intent in a chat message using fixed phrase lists: a request to note
 * something down, and a correction to an earlier reminder. event needs a trigger phrase, removes
 * it and any leading filler, rewrites first-person preferences as statements about the user, and
 * tidies spacing and punctuation. reminderCorrection needs a correction word, pulls out the
 * corrected part, cuts it down to a short title, and adds a parsed time and an optional delivery
 * mode. Both return null when the message does not qualify or nothing is left.
 */
package cn.fenroren.okichat.android

import java.time.ZoneId

internal object AndroidChatNotebookIntentContract {
    private val EVENT_TRIGGERS = listOf(
        "记住这件事", "记住我喜欢", "记住我不喜欢", "帮我记住",
        "帮我记下", "你记一下", "记下", "记住", "你记住", "给我记住",
        "你要记住", "你得记住", "记着", "你记着", "帮我记着",
        "别忘了", "别忘", "别忘记", "你千万别忘", "记牢", "记牢了",
        "写进本子", "记到本子", "记进笔记", "写进笔记",
        "记在本子上", "记在你的本子上", "写在本子上",
    )

    // Keeps the preference part of a trigger that would otherwise be stripped with it.
    private val EMBEDDED_PREFERENCE_TRIGGERS = listOf(
        "记住我不喜欢" to "我不喜欢",
        "記住我不喜歡" to "我不喜欢",
        "记住我喜欢" to "我喜欢",
        "記住我喜歡" to "我喜欢",
    )

    // Rewrites first-person statements into facts about the user.
    private val FACT_REPLACEMENTS = listOf(
        "我最喜欢" to "用户最喜欢",
        "我最喜歡" to "用户最喜欢",
        "我还喜欢吃" to "用户喜欢吃",
        "我還喜歡吃" to "用户喜欢吃",
        "我也喜欢吃" to "用户喜欢吃",
        "我喜欢吃" to "用户喜欢吃",
        "我喜歡吃" to "用户喜欢吃",
        "我还喜欢" to "用户喜欢",
        "我還喜歡" to "用户喜欢",
        "我也喜欢" to "用户喜欢",
        "我喜欢" to "用户喜欢",
        "我喜歡" to "用户喜欢",
        "我不喜欢" to "用户不喜欢",
        "我不喜歡" to "用户不喜欢",
        "我讨厌" to "用户讨厌",
        "我討厭" to "用户讨厌",
        "我希望" to "用户希望",
        "我要" to "用户要",
    )

    private val LEADING_TOKENS = listOf(
        "你帮我", "你幫我", "帮我", "幫我", "麻烦你", "麻煩你",
        "待会", "待會", "等会", "等會", "一会儿", "一會兒",
        "然后", "然後", "请", "請", "哦", "噢", "嗯", "呃",
        "啊", "呀", "诶", "欸", "你",
        "还有", "還有", "再", "也",
    )

    private val CORRECTION_SIGNALS = listOf(
        "打错", "打錯", "说错", "說錯", "不是", "改成", "更正",
        "修正", "刚才那个", "剛才那個",
    )

    fun event(userText: String): AndroidDetectedNotebookEvent? {
        val original = userText.trim()
        // The trigger may appear anywhere in the trimmed text, not only at its start.
        if (original.isEmpty() || EVENT_TRIGGERS.none(original::contains)) return null
        var payload = original
        // This must run before trigger removal, because "记住我喜欢" is also a trigger; for example,
        // "记住我喜欢猫" becomes "我喜欢猫" and survives.
        EMBEDDED_PREFERENCE_TRIGGERS.forEach { (trigger, replacement) ->
            payload = payload.replace(trigger, replacement)
        }
        // Longest triggers first so shorter ones don't leave fragments behind.
        EVENT_TRIGGERS.sortedByDescending { it.length }.forEach { payload = payload.replace(it, "") }
        payload = stripLeadingDiscourse(payload)
        // Longer phrases come before the shorter ones they contain, so "我喜欢吃" is rewritten before
        // "我喜欢" can match; "我喜欢猫" becomes "用户喜欢猫".
        FACT_REPLACEMENTS.forEach { (source, replacement) -> payload = payload.replace(source, replacement) }
        // Covers any remaining sentence that still opens with a bare "我".
        payload = if (payload.startsWith("我")) "用户" + payload.drop(1) else payload
        payload = canonicalText(payload)
        // An empty payload gives null, and a non-empty payload is capped at 2000 characters.
        return payload.takeIf { it.isNotEmpty() }
            ?.let { AndroidDetectedNotebookEvent(original, it.take(2000)) }
    }

    fun reminderCorrection(
        userText: String,
        nowEpochMillis: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): AndroidDetectedReminderCorrection? {
        val original = userText.trim()
        if (original.isEmpty() || CORRECTION_SIGNALS.none(original::contains)) return null
        val content = naturalReminderTitle(correctionContent(original))
            .take(2000)
            .ifEmpty { return null }
        // The time is parsed from the full original text, so times removed from the title still
        // count.
        val reminderAt = AndroidServerReminderActionContract.parseFallbackReminderTime(original, nowEpochMillis, zoneId)
        // Alarm words are checked first, so a message naming both an alarm and a notification gets
        // ALARM, and one naming neither gets null.
        val deliveryMode = when {
            listOf("闹钟", "鬧鐘", "强提醒", "叫醒").any(original::contains) ->
                AndroidReminderDeliveryMode.ALARM
            listOf("通知", "信息提醒", "发信息", "發信息", "发消息", "發消息", "消息提醒")
                .any(original::contains) -> AndroidReminderDeliveryMode.NOTIFICATION
            else -> null
        }
        return AndroidDetectedReminderCorrection(original, content, reminderAt, deliveryMode)
    }

    // Extracts the corrected content: "不是…，是X", "改成X", "X，打错了", or the text with correction words removed.
    private fun correctionContent(text: String): String {
        // "不是八点，是九点开会" yields "九点开会"; the lazy match stops at the first separator that is followed
        // by "是".
        Regex("不是.+?[，,。；;\\s]+是(.+)").find(text)?.groupValues?.getOrNull(1)?.let { return it }
        Regex("改成(.+)").find(text)?.groupValues?.getOrNull(1)?.let { return it }
        // Only the first separator is checked, so "开会，打错了" returns "开会".
        val separator = Regex("[，,。；;]").find(text)
        if (separator != null) {
            val after = text.substring(separator.range.last + 1)
            if (listOf("打错", "打錯", "说错", "說錯").any(after::contains)) {
                return text.substring(0, separator.range.first)
            }
        }
        var value = text
        // The fallback deletes each listed word anywhere in the text, including single characters
        // such as "是" and "成".
        listOf("打错字", "打錯字", "打错", "打錯", "说错", "說錯", "不是", "是", "为", "成", "把", "那个", "那個", "刚才", "剛才", "刚", "剛", "任务", "提醒")
            .forEach { value = value.replace(it, "") }
        return value
    }

    // Removes time expressions and reminder phrasing, leaving the reminder's subject.
    private fun naturalReminderTitle(raw: String): String {
        var value = raw
        listOf(
            "到时候提醒我", "明天提醒我", "今晚提醒我", "明早提醒我", "点提醒我", "提醒我",
            "闹钟提醒", "鬧鐘提醒", "定闹钟", "定鬧鐘", "设闹钟", "設鬧鐘",
            "明天", "今天", "今晚", "明早", "早上", "上午", "中午", "下午", "晚上",
            "待会", "待會", "等会", "等會", "帮我", "幫我", "请", "請", "记得", "記得",
        ).sortedByDescending { it.length }.forEach { value = value.replace(it, "") }
        // These patterns remove digit times such as "8:30", "8点半" and "8点15分", as well as
        // Chinese-numeral times such as "八点半".
        value = value.replace(Regex("""\d{1,2}[:：]\d{1,2}"""), "")
        value = value.replace(Regex("""\d{1,2}\s*点半"""), "")
        value = value.replace(Regex("""\d{1,2}\s*点\s*\d{0,2}\s*分?"""), "")
        value = value.replace(Regex("""[零〇一二两兩三四五六七八九十]{1,3}\s*点(?:半|\s*[零〇一二两兩三四五六七八九十]{0,3}\s*分?)?"""), "")
        // The title is capped at 80 characters.
        return canonicalText(value).take(80)
    }

    // Repeatedly strips filler words from the start until none match.
    private fun stripLeadingDiscourse(raw: String): String {
        var value = canonicalText(raw)
        do {
            // The longest token is tried first, so "你帮我" wins over "你"; "请帮我买菜" becomes "帮我买菜" and
            // then "买菜", and the loop ends when no token prefixes the text.
            val token = LEADING_TOKENS.sortedByDescending { it.length }.firstOrNull(value::startsWith)
            if (token != null) value = canonicalText(value.removePrefix(token))
        } while (token != null)
        return value
    }

    /**
     * Drops a leading address such as "你，", collapses whitespace runs to one space, and trims the
     * listed punctuation from both ends.
     */
    private fun canonicalText(value: String): String =
        value
            .replace(Regex("""^[你您]\s*[，,:：。；;]+"""), "")
            .replace(Regex("""\s+"""), " ")
            .trim(' ', '\n', '\t', '：', ':', '，', ',', '。', '.')
}
