/*
 * Closed set of message variants: two payload-free markers, a status text, a wrapped service
 * state, and an error carrying message and code.
 */
package cn.fenroren.okichat.android

sealed interface AndroidVoiceControlMessage {
    data object VoiceSet : AndroidVoiceControlMessage
    data object Ignored : AndroidVoiceControlMessage
    data class Status(val message: String) : AndroidVoiceControlMessage
    data class State(val value: AndroidVoiceServiceState) : AndroidVoiceControlMessage
    data class Error(val message: String, val code: String) : AndroidVoiceControlMessage
}
