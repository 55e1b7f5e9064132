/*
 * Three fixed values: NONE, or one of two audio features, speech input or voice message.
 */
package cn.fenroren.okichat.android

internal enum class AndroidChatAudioPermissionAction {
    NONE,
    SPEECH_INPUT,
    VOICE_MESSAGE,
}
