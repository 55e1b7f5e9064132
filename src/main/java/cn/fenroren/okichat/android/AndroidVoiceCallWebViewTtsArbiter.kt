package cn.fenroren.okichat.android

/**
 * Keeps the voice call and a web page's own speech from talking over each other: the web bridge
 * reports here whether its text-to-speech is playing and through which engine, and the call side
 * reads it.
 */
internal object AndroidVoiceCallWebViewTtsArbiter {
    @Volatile
    var webTtsPlaying: Boolean = false
        private set

    /** The engine that is playing, null while nothing plays. */
    @Volatile
    var webTtsEngine: String? = null
        private set

    fun dispatchWebTTSIpcStatus(playing: Boolean, engine: String) {
        webTtsPlaying = playing
        webTtsEngine = engine.takeIf { playing }
    }
}
