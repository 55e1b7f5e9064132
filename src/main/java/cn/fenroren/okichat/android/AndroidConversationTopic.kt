/*
 * Pairs a topic's text with its update time, which is empty unless given.
 */
package cn.fenroren.okichat.android

data class AndroidConversationTopic(
    val content: String,
    val updatedAt: String = "",
)
