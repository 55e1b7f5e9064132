/*
 * Restore stage states, each carrying the wireValue string it is written as.
 */
package cn.fenroren.okichat.android

enum class AndroidRestoreStageState(val wireValue: String) {
    STAGED("staged"),
    ACTIVATION_READY("activationReady"),
    ACTIVATION_ACCEPTED("activationAccepted"),
}
