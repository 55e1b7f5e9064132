/*
 * Chooses the capability tags sent with a message and adds web_search only when the keyword rules
 * allow it. The text is trimmed, stripped of spaces and lowercased. Phrase lists are then checked
 * in a fixed order: persona or correction phrases block, explicit search requests allow, reminder
 * phrases block, and weather or going-out words allow.
 */
package cn.fenroren.okichat.android

import java.util.Locale

object AndroidTextLifeCapabilityRouter {
    private val defaultCapabilities = listOf(
        "text",
        "attachment_ref",
        "image_ref",
        "audio_ref",
    )

    /**
     * Without search the shared default list itself is returned.
     */
    fun capabilities(text: String): List<String> =
        if (allowsWebSearch(text)) defaultCapabilities + "web_search" else defaultCapabilities

    fun allowsWebSearch(text: String): Boolean {
        // Only ASCII spaces are removed; lowercasing lets "OKI" match the "oki" phrases.
        val normalized = text.trim().replace(" ", "").lowercase(Locale.ROOT)
        // Persona and correction phrases never trigger a search.
        if (
            listOf(
                "记住我",
                "記住我",
                "你要记得",
                "你要記得",
                "怎么老是提醒",
                "怎麼老是提醒",
                "老是提醒",
                "一直提醒",
                "总是提醒",
                "總是提醒",
                "又提醒",
                "像程序",
                "程序一样",
                "程序一樣",
                "机械",
                "機械",
                "你在说什么",
                "你在說什麼",
                "你一点都不像oki",
                "你一點都不像oki",
                "不对你不是这个样子",
                "不對你不是這個樣子",
                "不是这个样子",
                "不是這個樣子",
                "长什么样",
                "長什麼樣",
                "外观",
                "外貌",
                "样子",
                "樣子",
                "我说的是",
                "我說的是",
                "不是这个",
                "不是這個",
            ).any { normalized.contains(it) }
        ) return false
        // Explicit search requests.
        if (
            listOf("查一下", "搜一下", "搜索一下", "帮我查", "幫我查")
                .any { normalized.contains(it) }
        ) return true
        // Reminder and alarm phrases are handled locally.
        if (
            listOf("提醒我", "闹钟", "鬧鐘", "定个", "訂個", "帮我记得", "幫我記得", "叫我", "提醒列表", "提醒事项", "提醒事項", "取消提醒")
                .any { normalized.contains(it) }
        ) return false
        // Order matters: "提醒我明天下雨" hits the reminder list first and returns false despite "下雨".
        return listOf("下雨", "天气", "天氣", "出门", "出門").any { normalized.contains(it) }
    }
}
