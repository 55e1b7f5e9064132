/*
 * Enum with a single value; the compatibility policy fixes its mode to this value.
 */
package cn.fenroren.okichat.android

/**
 * Android 端的视觉模式：经典单帧请求。
 */
enum class AndroidWorldVisualMode {
    CLASSIC_NEED_FRAME,
}
