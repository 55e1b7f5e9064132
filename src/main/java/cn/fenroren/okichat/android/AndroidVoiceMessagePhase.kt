/*
 * Stages of voice message capture: idle, preparing, recording, transcribing.
 */
package cn.fenroren.okichat.android

enum class AndroidVoiceMessagePhase {
    IDLE,
    PREPARING,
    RECORDING,
    TRANSCRIBING,
}
