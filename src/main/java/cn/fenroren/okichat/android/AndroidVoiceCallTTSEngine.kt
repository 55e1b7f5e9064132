package cn.fenroren.okichat.android

import android.speech.tts.TextToSpeech

/**
 * The system text-to-speech engine that speaks for the call side, held here so that a web
 * container's "speech.stopSpeak" can silence it together with its own speech.
 */
internal object AndroidVoiceCallTTSEngine {
    @Volatile
    var engine: TextToSpeech? = null

    /** Stops the sentence being spoken and drops the ones queued after it. */
    fun stopCurrentUtteranceAndAbandonQueue() {
        runCatching { engine?.stop() }
    }
}
