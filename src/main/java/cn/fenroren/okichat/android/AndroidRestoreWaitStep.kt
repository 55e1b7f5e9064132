/*
 * Names five steps a restore wait can report, with no behavior attached.
 */
package cn.fenroren.okichat.android

enum class AndroidRestoreWaitStep {
    WAIT_CONSENT,
    WAIT_SOURCE,
    NO_PROFILE,
    READY,
    KEEP_WAITING,
}
