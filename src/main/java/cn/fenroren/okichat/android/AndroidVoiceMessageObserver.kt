/*
 * Receives capture-start, transcript text and final outcome events for a voice message.
 */
package cn.fenroren.okichat.android

interface AndroidVoiceMessageObserver {
    fun onCaptureStarted()
    fun onTranscript(text: String)
    fun onCompleted(outcome: AndroidVoiceMessageOutcome)
}
