/*
 * Enumerates the fifteen glyph kinds, BACK through CLOSE, that chat code selects between.
 */
package cn.fenroren.okichat.android

internal enum class AndroidChatGlyphKind {
    BACK,
    HEART,
    PHONE,
    WAVEFORM,
    KEYBOARD,
    MIC,
    PLUS,
    SEND,
    FILE,
    IMAGE,
    AUDIO,
    STOP,
    PLAY,
    ERROR,
    CLOSE
}
