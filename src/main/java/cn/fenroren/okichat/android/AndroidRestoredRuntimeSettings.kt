/*
 * Carries one set of restored runtime settings (text preferences, reply style, memory toggle,
 * voice speed and voice choices) as a single immutable value.
 */
package cn.fenroren.okichat.android

data class AndroidRestoredRuntimeSettings(
    val catchphrase: String,
    val favoriteThing: String,
    val replyLength: String,
    val toneStyle: String,
    val memoryEnabled: Boolean,
    val voiceSpeed: Double,
    val systemVoiceId: String,
    val cloneVoiceEnabled: Boolean,
    val cloneVoiceName: String
)
