/*
 * Picks the voice mode to send: clone when enabled and available, else system with a preferred or
 * role voice, else null. payload encodes it through VoiceUplink.
 */
package cn.fenroren.okichat.android

data class AndroidVoiceModeCommand(
    val mode: String,
    val voice: String?,
) {
    val payload: String get() = VoiceUplink.setMode(mode, voice)

    companion object {
        fun resolve(
            cloneVoiceEnabled: Boolean,
            hasClone: Boolean,
            preferredSystemVoiceId: String?,
            roleVoiceId: String?,
        ): AndroidVoiceModeCommand? {
            if (cloneVoiceEnabled && hasClone) return AndroidVoiceModeCommand("clone", null)
            // A blank preferred ID counts as absent: " " with role "r1" gives system "r1".
            val voice = (preferredSystemVoiceId ?: "").trim().ifEmpty { (roleVoiceId ?: "").trim() }
            return voice.takeIf { it.isNotEmpty() }?.let { AndroidVoiceModeCommand("system", it) }
        }
    }
}
