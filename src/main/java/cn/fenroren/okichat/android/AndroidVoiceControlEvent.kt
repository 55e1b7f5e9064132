/*
 * Results reported to the caller: a state update, progress text, a final state with its completion
 * text, or a failure text.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidVoiceControlEvent {
    data class State(val value: AndroidVoiceServiceState) : AndroidVoiceControlEvent
    data class Status(val message: String) : AndroidVoiceControlEvent
    data class Completed(val value: AndroidVoiceServiceState, val message: String) : AndroidVoiceControlEvent
    data class Failure(val message: String) : AndroidVoiceControlEvent
}
