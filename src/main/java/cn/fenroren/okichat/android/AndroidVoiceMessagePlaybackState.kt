/*
 * Playback snapshot that defaults to no asset and the IDLE phase.
 */
package cn.fenroren.okichat.android

data class AndroidVoiceMessagePlaybackState(
    val assetId: String? = null,
    val phase: AndroidVoiceMessagePlaybackPhase = AndroidVoiceMessagePlaybackPhase.IDLE,
)
