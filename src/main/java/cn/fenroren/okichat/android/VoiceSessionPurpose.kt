/*
 * Purposes a session may declare; wireValue is the header value sent.
 */
package cn.fenroren.okichat.android

enum class VoiceSessionPurpose(val wireValue: String) {
    DICTATION("dictation"),
    VOICE_MESSAGE("voice_message"),
}
