/*
 * Four recovery choices: refresh authentication, reconnect, fail, or do nothing.
 */
package cn.fenroren.okichat.android

internal enum class AndroidVoiceRecoveryAction {
    AUTH_REFRESH,
    RECONNECT,
    FAIL,
    NONE,
}
