/*
 * Contract for driving a voice capture; commit may yield no recording.
 */
package cn.fenroren.okichat.android

interface AndroidVoiceMessageControlling {
    fun start()
    fun commit(): AndroidVoiceMessageRecording?
    fun cancel()
    fun close()
}
