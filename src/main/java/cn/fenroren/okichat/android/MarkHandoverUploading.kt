/*
 * Moves the handover UI phase to Uploading, carrying the given progress value.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

private suspend fun markHandoverUploading(
    progress: AndroidHandoverUploadProgress,
    handoverPhase: MutableState<AndroidHandoverUiPhase>,
) {
    handoverPhase.value = AndroidHandoverUiPhase.Uploading(progress)
}
