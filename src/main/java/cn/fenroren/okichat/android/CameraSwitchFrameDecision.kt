/*
 * Outcome of checking one frame against a pending lens switch.
 */
package cn.fenroren.okichat.android

enum class CameraSwitchFrameDecision {
    REJECT,
    ACCEPT,
    ACCEPT_AND_READY
}
