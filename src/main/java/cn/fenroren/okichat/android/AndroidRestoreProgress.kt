/*
 * Names the stages a restore reports, from account reading to history hydration.
 */
package cn.fenroren.okichat.android

enum class AndroidRestoreProgress {
    READING_ACCOUNT,
    WAITING_CONSENT,
    WAITING_SOURCE,
    READING_PROFILES,
    HYDRATING_HISTORY
}
