/*
 * Control calls for cloud ASR, where stop takes an optional status text that has a default.
 */
package cn.fenroren.okichat.android

internal interface AndroidCloudAsrControlling {
    fun resetSegment()
    fun start()
    fun stop(status: String? = "已停止语音转文字")
    fun destroy()
}
