/*
 * Holds at most one pending user message with non-blank text and no attachments. Each accepted
 * replace overwrites it, and takeLatest hands it out once, then empties it.
 */
package cn.fenroren.okichat.android

internal class AndroidChatCatchUpQueue {
    private var latest: AndroidChatMessage? = null

    fun replace(message: AndroidChatMessage): Boolean {
        if (message.sender != AndroidChatSender.USER || message.text.isBlank() || message.attachments.isNotEmpty()) {
            return false
        }
        latest = message
        return true
    }

    fun peek(): AndroidChatMessage? = latest

    fun takeLatest(): AndroidChatMessage? = latest.also { latest = null }

    fun clear() {
        latest = null
    }
}
