// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX, served only by Google's
// repository): a device with a front and a back camera. While use cases are bound and their
// lifecycle owner is started, the bound camera hands a frame to each ImageAnalysis ten times a
// second.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private class Binding(val owner: LifecycleOwner, val camera: StandInCamera, val useCases: List<UseCase>)

    @Volatile
    private var binding: Binding? = null

    fun hasCamera(selector: CameraSelector): Boolean = true

    @Synchronized
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        val current = binding
        // Like the device, one camera streams at a time: use cases go to the camera already bound,
        // and another lens needs unbindAll first.
        require(current == null || current.camera.selector === selector) { "No supported camera for the use cases" }
        val camera = current?.camera ?: StandInCamera(selector)
        useCases.forEach { it.boundCamera = camera }
        binding = Binding(owner, camera, current?.useCases.orEmpty() + useCases)
        return camera
    }

    @Synchronized
    fun unbindAll() {
        binding?.useCases?.forEach { it.boundCamera = null }
        binding = null
    }

    private fun tick() {
        val current = binding ?: return
        if (!current.owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        current.useCases.filterIsInstance<ImageAnalysis>().forEach { it.deliverFrame(current.camera) }
    }

    companion object {
        private val instance = ProcessCameraProvider()
        private val frameClock = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "camera-stand-in-frames").apply { isDaemon = true }
        }.also { clock ->
            clock.scheduleWithFixedDelay({ runCatching { instance.tick() } }, 100L, 100L, TimeUnit.MILLISECONDS)
        }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
