/*
 * Sealed result of restore finalization: accepted with a stage, accepted with marker pending, or
 * failed with a code.
 */
package cn.fenroren.okichat.android

sealed interface AndroidRestoreFinalizationOutcome {
    data class ActivationAccepted(val stage: AndroidDurableRestoreStage) : AndroidRestoreFinalizationOutcome
    data object ActivationAcceptedMarkerPending : AndroidRestoreFinalizationOutcome
    data class Failure(val code: String) : AndroidRestoreFinalizationOutcome
}
