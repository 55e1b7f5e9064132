/*
 * Turns free text into a timer spec when it contains one of four fixed keywords, returning a
 * title, a duration in seconds and a fixed label.
 */
package cn.fenroren.okichat.android

import java.util.regex.Pattern

object AndroidTimeButlerStore {
    fun parseTimer(text: String): Triple<String, Int, String>? {
        if (!(text.contains("\u5012\u8ba1\u65f6") || text.contains("\u756a\u8304\u949f") || text.contains("\u8ba1\u65f6") || text.contains("\u5206\u949f"))) return null
        val m = Pattern.compile("([0-9]+)\\s*(?:\u5206\u949f|\u5206)").matcher(text)
        // The first digit run before either suffix sets the minutes, so 10 gives 600 seconds; with
        // no match the minutes default to 25.
        val mins = if (m.find()) m.group(1)?.toIntOrNull() ?: 25 else 25
        val title = when {
            // The first matching branch picks the title, so order matters; the second branch
            // excludes a longer keyword so that the fourth branch can still match it.
            text.contains("\u6ce1\u9762") -> "\u6ce1\u9762\u7f8e\u5473\u5012\u8ba1\u65f6"
            (text.contains("\u9762") && !text.contains("\u9762\u819c")) || text.contains("\u7172\u6c64") || text.contains("\u5173\u706b") -> "\u53a8\u623f\u70f9\u996a\u8ba1\u65f6"
            text.contains("\u5c0f\u61a9") || text.contains("\u5348\u4f11") -> "\u5348\u95f4\u8212\u9002\u5c0f\u61a9"
            text.contains("\u9762\u819c") -> "\u8212\u7f13\u8865\u6c34\u9762\u819c"
            else -> "\u7ed3\u4f34\u4e13\u6ce8\u756a\u8304\u949f"
        }
        return Triple(title, mins * 60, "\ud83c\udf45 \u4e13\u6ce8\u5de5\u4f5c")
    }
}
