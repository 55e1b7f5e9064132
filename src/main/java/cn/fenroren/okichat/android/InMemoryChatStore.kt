/*
 * Keeps chat messages only in memory. save stores a fresh copy, so later edits to the caller's
 * list do not show up here.
 */
package cn.fenroren.okichat.android

class InMemoryChatStore : ChatMessageStore {
    private var messages: List<AndroidChatMessage> = emptyList()

    override fun load(): List<AndroidChatMessage> = messages

    override fun save(messages: List<AndroidChatMessage>): Boolean {
        this.messages = messages.toList()
        return true
    }
}
