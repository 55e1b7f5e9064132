/*
 * Lists who sent a chat message, each with its lowercase wire string.
 */
package cn.fenroren.okichat.android

enum class AndroidChatSender(val wireValue: String) {
    USER("user"),
    OKI("oki"),
    SYSTEM("system"),
}
