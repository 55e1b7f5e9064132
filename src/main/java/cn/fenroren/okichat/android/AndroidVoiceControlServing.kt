/*
 * Runs a command for a profile id, reporting each event to the observer callback, and exposes
 * close.
 */
package cn.fenroren.okichat.android

internal interface AndroidVoiceControlServing {
    fun perform(
        command: AndroidVoiceControlCommand,
        profileId: String,
        observer: (AndroidVoiceControlEvent) -> Unit,
    )

    fun close()
}
