/*
 * Enumerates feedback categories, each pairing a lowercase raw value with a Chinese display title.
 */
package cn.fenroren.okichat.android

enum class AndroidFeedbackCategory(val rawValue: String, val title: String) {
    BUG("bug", "问题"),
    SUGGESTION("suggestion", "建议"),
    REPORT("report", "内容举报"),
    OTHER("other", "其他")
}
