/*
 * Lists the recovery interface's stages, plus FAILED for a stopped recovery.
 */
package cn.fenroren.okichat.android

enum class AndroidRecoveryUiPhase {
    READING_ACCOUNT,
    WAITING_CONSENT,
    WAITING_SOURCE,
    READING_PROFILES,
    PREPARING_RESOURCES,
    WAITING_FIRST_FRAME,
    ACTIVATING,
    PUBLISHING,
    FAILED
}
