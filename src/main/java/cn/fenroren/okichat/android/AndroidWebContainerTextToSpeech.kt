package cn.fenroren.okichat.android

import android.speech.tts.TextToSpeech

/**
 * The system text-to-speech engine a web container speaks with, held here so that any container's
 * "speech.stopSpeak" reaches the utterance another one started.
 */
internal object AndroidWebContainerTextToSpeech {
    @Volatile
    var engine: TextToSpeech? = null

    fun stopCurrentUtterance() {
        runCatching { engine?.stop() }
    }
}
