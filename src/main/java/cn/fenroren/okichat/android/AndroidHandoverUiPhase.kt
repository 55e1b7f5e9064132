/*
 * Represents handover screen states: idle, uploading with progress, succeeded, or failed with a
 * message and detail text.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidHandoverUiPhase {
    data object Idle : AndroidHandoverUiPhase
    data class Uploading(val progress: AndroidHandoverUploadProgress) : AndroidHandoverUiPhase
    data object Succeeded : AndroidHandoverUiPhase
    data class Failed(val message: String, val detail: String) : AndroidHandoverUiPhase
}
