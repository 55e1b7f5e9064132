/*
 * Playback stages for a voice message, including a failed state.
 */
package cn.fenroren.okichat.android

enum class AndroidVoiceMessagePlaybackPhase { IDLE, LOADING, PLAYING, FAILED }
