/*
 * Holds audio bytes with their MIME type and a display name.
 */
package cn.fenroren.okichat.android

internal data class AndroidVoiceCloneAudio(
    val data: ByteArray,
    val mimeType: String,
    val displayName: String,
)
