/*
 * Loads and saves the whole chat message list; save reports success as a Boolean.
 */
package cn.fenroren.okichat.android

interface ChatMessageStore {
    fun load(): List<AndroidChatMessage>
    fun save(messages: List<AndroidChatMessage>): Boolean
}
