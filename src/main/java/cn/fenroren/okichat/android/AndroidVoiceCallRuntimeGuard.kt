package cn.fenroren.okichat.android

/**
 * Process-wide mark that a voice call holds the microphone and speaker. The call session sets it
 * from start until hang-up, failure or the offline cutoff; the web and game bridges read it to
 * refuse a second call or their own speech input meanwhile.
 */
object AndroidVoiceCallRuntimeGuard {
    @Volatile
    private var active = false

    fun setVoiceCallActive(active: Boolean) {
        this.active = active
    }

    fun isVoiceCallActive(): Boolean = active
}
