package cn.fenroren.okichat.android

/**
 * What the call sheet drives: the live AndroidVoiceCallSession or the scripted
 * FixtureAndroidVoiceCallController. The quota, text and resume entries do nothing by default,
 * since the fixture has no server to pause or resume.
 */
internal interface AndroidVoiceCallControlling {
    val currentState: AndroidVoiceCallUiState

    fun start()

    fun retry()

    fun setMicMuted(muted: Boolean)

    fun setBackgroundMuted(muted: Boolean)

    fun setOutputMuted(muted: Boolean)

    fun setWorldFrameProvider(provider: AndroidWorldFrameProvider?)

    fun updateWorldCamera(active: Boolean, cameraGeneration: Long, lens: CameraLens)

    /** Asks Oki to say [text] in the call. */
    fun announce(text: String)

    fun pauseForQuotaExhausted() = Unit

    fun resumeAfterQuotaRestored() = Unit

    fun sendUserText(text: String) = Unit

    fun onHostResume() = Unit

    fun hangUp()

    fun close()
}
