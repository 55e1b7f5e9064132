/*
 * Holds a user portrait's text, its update time and an optional conversation topic.
 */
package cn.fenroren.okichat.android

data class AndroidUserPortrait(
    val content: String,
    val updatedAt: String,
    val conversationTopic: AndroidConversationTopic? = null,
)
