/*
 * Picks the text an action works on, and builds the external web address for the actions that open
 * one.
 */
package cn.fenroren.okichat.android

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

object AndroidChatTextActionContract {
    fun selectedOrWhole(
        text: String,
        selectionStart: Int,
        selectionEnd: Int,
    ): String {
        // Reversed ends are swapped and both are clamped, so "hello" with 4 and 1 gives "ell". An
        // empty or blank range, such as 2 and 2 or -1 and -1, returns the whole text.
        val start = minOf(selectionStart, selectionEnd).coerceIn(0, text.length)
        val end = maxOf(selectionStart, selectionEnd).coerceIn(0, text.length)
        return text.substring(start, end).ifBlank { text }
    }

    fun externalUrl(
        action: AndroidChatTextAction,
        text: String,
    ): HttpUrl? {
        val query = text.trim()
        // Blank text gives null. The trimmed text becomes a percent-encoded query parameter, and
        // QUERY and WEB_SEARCH build the same URL.
        if (query.isEmpty()) return null
        return when (action) {
            AndroidChatTextAction.QUERY -> Q_URL.newBuilder().addQueryParameter("wd", query).build()
            AndroidChatTextAction.TRANSLATE -> TRANSLATE_URL.newBuilder()
                .addQueryParameter("aldtype", "16047")
                .addQueryParameter("query", query)
                .build()

            AndroidChatTextAction.WEB_SEARCH -> Q_URL.newBuilder().addQueryParameter("wd", query).build()

            AndroidChatTextAction.COPY,
            AndroidChatTextAction.SELECT_ALL,
            AndroidChatTextAction.DELETE,
            -> null
        }
    }

    private val Q_URL = "https://www.baidu.com/s".toHttpUrl()

    private val TRANSLATE_URL = "https://fanyi.baidu.com/".toHttpUrl()
}
