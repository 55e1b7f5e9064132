/*
 * Closed result of a voice message: either a successful turn or an error.
 */
package cn.fenroren.okichat.android

sealed interface AndroidVoiceMessageOutcome {
    data class Success(val turn: AndroidVoiceMessageTurnResult) : AndroidVoiceMessageOutcome
    data class Failure(val error: AndroidVoiceMessageError) : AndroidVoiceMessageOutcome
}
