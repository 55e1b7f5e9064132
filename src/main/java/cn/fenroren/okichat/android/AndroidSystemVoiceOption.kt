package cn.fenroren.okichat.android

/**
 * One system voice: the id the voice server takes and the name shown to the person.
 */
data class AndroidSystemVoiceOption(
    val id: String,
    val name: String,
)
