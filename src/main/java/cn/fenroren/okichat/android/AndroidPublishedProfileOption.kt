/*
 * Pairs a chat profile with a role option in one immutable value.
 */
package cn.fenroren.okichat.android

data class AndroidPublishedProfileOption(
    val profile: AndroidChatProfile,
    val role: AndroidRoleOption,
)
