// Stand-in for androidx.camera.core's use cases (CameraX, served only by Google's repository).
// Bound to the stand-in camera by ProcessCameraProvider, an ImageAnalysis is handed the frames the
// camera makes (see StandInFrames) and an ImageCapture takes a JPEG still on request.
package androidx.camera.core

import android.util.Size
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

abstract class UseCase {
    @Volatile
    internal var boundCamera: StandInCamera? = null
}

class Preview private constructor() : UseCase() {
    /** Where the preview stream is shown; the stand-in's PreviewView is one. */
    interface SurfaceProvider

    @Volatile
    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}

class ImageAnalysis private constructor(private val frameSize: Size) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    private var analyzer: Pair<Executor, Analyzer>? = null

    /** Set while a frame is with the analyzer: with keep-only-latest, none follows until it is closed. */
    private val frameOpen = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    /** Hands the camera's next frame to the analyzer, unless the last one is not closed yet. */
    internal fun deliverFrame(camera: StandInCamera) {
        val (executor, target) = analyzer ?: return
        if (!frameOpen.compareAndSet(false, true)) return
        val frame = StandInFrames.analysisFrame(camera.selector, frameSize) { frameOpen.set(false) }
        runCatching { executor.execute { target.analyze(frame) } }.onFailure { frameOpen.set(false) }
    }

    class Builder {
        private var size = Size(640, 480)

        fun setBackpressureStrategy(strategy: Int): Builder = this

        fun setResolutionSelector(selector: ResolutionSelector): Builder = apply {
            selector.resolutionStrategy?.let { size = it.boundSize }
        }

        fun build(): ImageAnalysis = ImageAnalysis(size)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) :
    Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {
            image.close()
        }

        open fun onError(exception: ImageCaptureException) = Unit
    }

    /** Takes a JPEG still from the bound camera; unbound, the callback gets an error. */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val camera = boundCamera
        executor.execute {
            if (camera == null) {
                callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null))
            } else {
                callback.onCaptureSuccess(StandInFrames.stillFrame(camera.selector))
            }
        }
    }

    class Builder {
        fun setCaptureMode(mode: Int): Builder = this

        fun build(): ImageCapture = ImageCapture()
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_INVALID_CAMERA = 5
    }
}
