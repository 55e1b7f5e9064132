/*
 * Lists the two input modes the chat composer can switch between.
 */
package cn.fenroren.okichat.android

internal enum class AndroidChatComposerMode {
    TEXT,
    VOICE_MESSAGE
}
