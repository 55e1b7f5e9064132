/*
 * Defines how a handover source is uploaded under a device name, with progress and the final
 * outcome reported through callbacks.
 */
package cn.fenroren.okichat.android

interface AndroidHandoverSourceUploading {
    fun upload(
        source: AndroidHandoverSource,
        deviceName: String,
        onProgress: (AndroidHandoverUploadProgress) -> Unit,
        onComplete: (AndroidHandoverUploadOutcome) -> Unit,
    )
}
