/*
 * Tears down a camera QR preview when its Compose effect ends. It raises the shared disposed flag,
 * clears the bound camera state, unbinds all camera use cases and stops the analysis executor. The
 * flag and provider are passed in as refs, so the code holding those refs sees the changes.
 */
package cn.fenroren.okichat.android

import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

private class AndroidPhysicalQrCameraPreviewDisposable(
    private val disposed: Ref.BooleanRef,
    private val scope: DisposableEffectScope,
    private val analysisExecutor: ExecutorService,
    private val boundCameraDelegate: MutableState<Camera?>,
    private val cameraProvider: Ref.ObjectRef<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
            disposed.element = true
            boundCameraDelegate.value = null
            // runCatching swallows any exception from unbindAll, so the executor still shuts down;
            // a null provider skips the unbind.
            runCatching { cameraProvider.element?.unbindAll() }
            analysisExecutor.shutdownNow()
    }
}
