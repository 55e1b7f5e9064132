/*
 * Outcome of a recording attempt: started, too short with its whole-second length, failed with a
 * message, or captured audio with its duration.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidVoiceRecorderResult {
    data object Started : AndroidVoiceRecorderResult
    data class TooShort(val durationSeconds: Int) : AndroidVoiceRecorderResult
    data class Failure(val message: String) : AndroidVoiceRecorderResult
    data class Captured(
        val audio: AndroidVoiceCloneAudio,
        val durationSeconds: Int,
    ) : AndroidVoiceRecorderResult
}
