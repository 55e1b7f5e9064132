/*
 * Lists the five voice control requests: sync state, choose a system voice, switch to the clone,
 * delete the clone, upload clone audio.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidVoiceControlCommand {
    data object Sync : AndroidVoiceControlCommand
    data class SetSystem(val voiceId: String) : AndroidVoiceControlCommand
    data object SetClone : AndroidVoiceControlCommand
    data object Reset : AndroidVoiceControlCommand
    data class Upload(val audio: AndroidVoiceCloneAudio, val promptText: String) : AndroidVoiceControlCommand
}
