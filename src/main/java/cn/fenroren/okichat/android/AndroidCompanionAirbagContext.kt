/*
 * Distinguishes the chat and voice contexts for the companion airbag.
 */
package cn.fenroren.okichat.android

enum class AndroidCompanionAirbagContext {
    CHAT,
    VOICE
}
