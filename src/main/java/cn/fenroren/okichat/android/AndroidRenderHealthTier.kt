/*
 * Ties each render health tier to the message and character caps that the chat long-session policy
 * sets for it, with NORMAL using the initial caps.
 */
package cn.fenroren.okichat.android

internal enum class AndroidRenderHealthTier(
    val maxMessages: Int,
    val maxChars: Int
) {
    NORMAL(AndroidChatLongSessionPolicy.INITIAL_MAX_MESSAGES, AndroidChatLongSessionPolicy.INITIAL_MAX_CHARS),
    DEGRADED_L1(AndroidChatLongSessionPolicy.DEGRADED_L1_MAX_MESSAGES, AndroidChatLongSessionPolicy.DEGRADED_L1_MAX_CHARS),
    DEGRADED_L2(AndroidChatLongSessionPolicy.DEGRADED_L2_MAX_MESSAGES, AndroidChatLongSessionPolicy.DEGRADED_L2_MAX_CHARS)
}
