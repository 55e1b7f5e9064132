/*
 * Runs a CameraX session bound to a lifecycle owner, showing a live preview and turning single
 * captures into size-limited JPEG data URLs on request. The control calls start, stop, flip and
 * close must run on the main thread. Each of them bumps a generation counter, so callbacks from an
 * older binding see a mismatch and do nothing; the run intent's epoch does the same across start
 * and stop cycles. Frames from an ImageAnalysis use case pass through a switch barrier and a
 * freshness tracker, which together decide when the camera counts as ready. captureFrame encodes
 * on one background thread and then rechecks state on the main thread before returning the frame,
 * and publish reports each control-state change through onState.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

class AndroidWorldCameraController(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    val previewView: PreviewView,
    private val captureConfig: AndroidCameraCaptureConfig = AndroidCameraCaptureConfig(),
    private val onState: (AndroidWorldCameraState) -> Unit,
) : AndroidWorldFrameProvider {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread runs both the analyzer and the capture callbacks, so decoding and
     * encoding stay off the main thread, and it does not keep the process alive.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor { command ->
        Thread(command, "oki-world-camera").apply { isDaemon = true }
    }
    private val runIntent = CameraRunIntentState()
    private val freshness = CameraFrameFreshnessState()
    private val switchBarrier = CameraSwitchFrameBarrierState()
    private var provider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var currentLens: CameraLens = captureConfig.preferredInitialLens
    private var active = false
    private var ready = false
    private var closed = false
    /**
     * Every bind and every capture keeps the generation it started with and is discarded once this
     * counter has moved on.
     */
    private var generation = 0L
    private var errorMessage: String? = null
    /**
     * Counts takePicture calls whose callbacks have not yet run on the main thread; close waits
     * for zero before shutting the executor down.
     */
    private var pendingCaptures = 0

    fun start() {
        requireMainThread()
        if (closed || runIntent.desiredRunning) return
        val epoch = runIntent.beginStart()
        generation += 1L
        active = false
        ready = false
        errorMessage = null
        freshness.invalidate()
        switchBarrier.reset()
        publish()
        // The listener runs on the main executor, so the state it touches is only changed on the
        // main thread.
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener(
            {
                // A stop or fail before the provider resolves changes the run intent, and this
                // callback then does nothing.
                if (!runIntent.permits(epoch) || closed) return@addListener
                try {
                    val resolved = future.get()
                    provider = resolved
                    // If the preferred FRONT lens is missing it falls back to BACK, and a missing
                    // BACK falls back to FRONT; if neither exists, bind reports
                    // CAMERA_<lens>_UNAVAILABLE.
                    val initialLens =
                        if (hasLens(captureConfig.preferredInitialLens)) captureConfig.preferredInitialLens
                        else if (captureConfig.preferredInitialLens == CameraLens.FRONT) CameraLens.BACK
                        else CameraLens.FRONT
                    currentLens = initialLens
                    switchBarrier.begin(initialLens)
                    bind(epoch, generation, currentLens)
                } catch (error: Throwable) {
                    fail(epoch, "CAMERA_START_${error.javaClass.simpleName}")
                }
            },
            ContextCompat.getMainExecutor(context),
        )
    }

    fun stop() {
        requireMainThread()
        if (!runIntent.desiredRunning) return
        runIntent.revoke()
        // A new generation makes any analyzer frame or in-flight capture from the old binding
        // stale.
        generation += 1L
        active = false
        ready = false
        imageCapture = null
        freshness.invalidate()
        switchBarrier.reset()
        provider?.unbindAll()
        publish()
    }

    fun flip() {
        requireMainThread()
        // Ignored until the first bind has made the camera active, and while a previous switch has
        // not yet passed the barrier.
        if (closed || !runIntent.desiredRunning || !active || switchBarrier.isSwitching) return
        val next = if (currentLens == CameraLens.FRONT) CameraLens.BACK else CameraLens.FRONT
        // A missing opposite lens only reports an error; the current binding and generation stay
        // as they are.
        if (!hasLens(next)) {
            errorMessage = "CAMERA_${next.name}_UNAVAILABLE"
            publish()
            return
        }
        generation += 1L
        ready = false
        freshness.invalidate()
        switchBarrier.begin(next)
        imageCapture = null
        publish()
        // active stays true from the old binding, while ready waits for a frame of the new lens to
        // pass the barrier.
        bind(runIntent.epoch, generation, next)
    }

    fun close() {
        requireMainThread()
        if (closed) return
        stop()
        closed = true
        // While captures are in flight, shutdown is left to finishCapture so their callbacks can
        // still run on the executor.
        if (pendingCaptures == 0) cameraExecutor.shutdownNow()
    }

    override fun captureFrame(
        expectedCameraGeneration: Long,
        onComplete: (AndroidWorldCameraFrame?) -> Unit,
    ) {
        // Any thread may call this; the call is re-posted to the main thread so that all state
        // reads happen where the state is written.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { captureFrame(expectedCameraGeneration, onComplete) }
            return
        }
        val capture = imageCapture
        // For example, a caller holding generation 5 after a flip moved it to 6 gets null at once,
        // as does one calling when no preview frame arrived recently.
        if (
            closed ||
            !active ||
            !ready ||
            generation != expectedCameraGeneration ||
            !freshness.isFresh(SystemClock.elapsedRealtimeNanos()) ||
            capture == null
        ) {
            onComplete(null)
            return
        }
        // The lens is kept at request time so the result can be checked against the lens it
        // actually came from.
        val lensAtRequest = currentLens
        pendingCaptures += 1
        capture.takePicture(
            cameraExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // Uses the current elapsed-realtime clock when the image carries no positive
                    // timestamp.
                    val capturedAt = image.imageInfo.timestamp.takeIf { it > 0L } ?: SystemClock.elapsedRealtimeNanos()
                    val frame = runCatching {
                        encodeFrame(
                            image = image,
                            capturedAtNanos = capturedAt,
                            cameraGeneration = expectedCameraGeneration,
                            lens = lensAtRequest,
                        )
                    }.getOrNull()
                    // runCatching keeps an encoding exception from skipping this close.
                    image.close()
                    // Drop the frame if the camera state changed while it was being captured.
                    mainHandler.post {
                        // The pending count is decremented before the caller's callback runs.
                        finishCapture()
                        onComplete(
                            frame?.takeIf {
                                !closed &&
                                    active &&
                                    ready &&
                                    generation == expectedCameraGeneration &&
                                    currentLens == lensAtRequest
                            },
                        )
                    }
                }

                // Errors also post to the main thread so pendingCaptures stays balanced.
                override fun onError(exception: ImageCaptureException) {
                    mainHandler.post {
                        finishCapture()
                        onComplete(null)
                    }
                }
            },
        )
    }

    private fun bind(epoch: Long, bindingGeneration: Long, lens: CameraLens) {
        if (!runIntent.permits(epoch) || closed || bindingGeneration != generation) return
        val resolved = provider ?: return
        val selector = selector(lens)
        if (!resolved.hasCamera(selector)) {
            fail(epoch, "CAMERA_${lens.name}_UNAVAILABLE")
            return
        }
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
        // The analyzer never reads pixels; it uses frame arrival only as a liveness signal, and
        // KEEP_ONLY_LATEST stops a backlog from building up.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(cameraExecutor) { frame ->
            try { acceptPreviewFrame(epoch, bindingGeneration, lens) } finally {
                frame.close()
            }
        }
        try {
            // Unbinding first releases the previous lens's use cases before the new set is bound.
            resolved.unbindAll()
            resolved.bindToLifecycle(lifecycleOwner, selector, preview, capture, analysis)
            // Capture becomes available here, but ready stays false until the analyzer accepts a
            // frame.
            imageCapture = capture
            active = true
            currentLens = lens
            publish()
        } catch (error: Throwable) {
            fail(epoch, "CAMERA_BIND_${error.javaClass.simpleName}")
        }
    }

    private fun acceptPreviewFrame(epoch: Long, bindingGeneration: Long, lens: CameraLens) {
        // Runs on the camera thread, and the same check is repeated on the main thread below
        // because the generation may move in between.
        if (!runIntent.permits(epoch) || bindingGeneration != generation) return
        when (switchBarrier.evaluate(lens)) {
            // Rejected frames do not refresh freshness, so during a switch the camera cannot look
            // ready on a frame from the old lens.
            CameraSwitchFrameDecision.REJECT -> Unit
            CameraSwitchFrameDecision.ACCEPT,
            CameraSwitchFrameDecision.ACCEPT_AND_READY,
            -> {
                freshness.recordCapture(SystemClock.elapsedRealtimeNanos())
                mainHandler.post {
                    if (!runIntent.permits(epoch) || bindingGeneration != generation) return@post
                    currentLens = lens
                    ready = true
                    errorMessage = null
                    publish()
                }
            }
        }
    }

    private fun encodeFrame(
        image: ImageProxy,
        capturedAtNanos: Long,
        cameraGeneration: Long,
        lens: CameraLens,
    ): AndroidWorldCameraFrame? {
        // Any non-JPEG image gives null, which reaches the caller as a missing frame.
        if (image.format != ImageFormat.JPEG) return null
        val plane = image.planes.firstOrNull() ?: return null
        val bytes = ByteArray(plane.buffer.remaining()).also(plane.buffer::get)
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        var bitmap = rotate(decoded, image.imageInfo.rotationDegrees)
        // Intermediates are recycled only when a new bitmap was made, since rotate and
        // scaleToMaximum return their input unchanged when there is nothing to do.
        if (bitmap !== decoded) decoded.recycle()
        val scaled = scaleToMaximum(bitmap, captureConfig.maximumDimension)
        if (scaled !== bitmap) bitmap.recycle()
        bitmap = scaled
        val jpeg = compressJpeg(bitmap)
        val width = bitmap.width
        val height = bitmap.height
        bitmap.recycle()
        // Checked again because compressJpeg may return null when even the lowest quality is too
        // large.
        if (jpeg == null || jpeg.size > captureConfig.maximumJpegBytes) return null
        return AndroidWorldCameraFrame(
            imageDataUrl = "data:image/jpeg;base64,${Base64.encodeToString(jpeg, Base64.NO_WRAP)}",
            capturedAtNanos = capturedAtNanos,
            cameraGeneration = cameraGeneration,
            lens = lens,
            mirrored = lens == CameraLens.FRONT,
            pixelWidth = width,
            pixelHeight = height,
        )
    }

    private fun rotate(source: Bitmap, degrees: Int): Bitmap {
        // Any multiple of 360, including 0, keeps the source bitmap.
        if (degrees % 360 == 0) return source
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun scaleToMaximum(source: Bitmap, maximum: Int): Bitmap {
        val longest = maxOf(source.width, source.height)
        if (longest <= maximum) return source
        // For example, 4000x3000 with a maximum of 1024 gives a scale of 0.256 and an output of
        // 1024x768; coerceAtLeast keeps a very thin side from becoming 0.
        val scale = maximum.toFloat() / longest.toFloat()
        return Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }

    private fun compressJpeg(bitmap: Bitmap): ByteArray? {
        // Tries quality 72, 60, then 48 and returns the first result within maximumJpegBytes; it
        // returns null if all three are too large or compression fails.
        var quality = 72
        while (quality >= 48) {
            val stream = ByteArrayOutputStream()
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                val bytes = stream.toByteArray()
                if (bytes.size <= captureConfig.maximumJpegBytes) return bytes
            }
            quality -= 12
        }
        return null
    }

    private fun fail(epoch: Long, code: String) {
        // A null result from the run intent means the failure belongs to a stale epoch, so a newer
        // session is not torn down.
        if (runIntent.fail(epoch) == null) return
        provider?.unbindAll()
        imageCapture = null
        active = false
        ready = false
        freshness.invalidate()
        switchBarrier.reset()
        errorMessage = code
        publish()
    }

    private fun finishCapture() {
        pendingCaptures -= 1
        // Completes the shutdown that close deferred, once the last capture has finished.
        if (closed && pendingCaptures == 0) cameraExecutor.shutdown()
    }

    /**
     * Returns false before the provider resolves, and treats an exception from hasCamera as an
     * absent lens.
     */
    private fun hasLens(lens: CameraLens): Boolean =
        runCatching { provider?.hasCamera(selector(lens)) == true }.getOrDefault(false)

    private fun selector(lens: CameraLens): CameraSelector =
        when (lens) {
            CameraLens.FRONT -> CameraSelector.DEFAULT_FRONT_CAMERA
            CameraLens.BACK -> CameraSelector.DEFAULT_BACK_CAMERA
        }

    private fun publish() {
        requireMainThread()
        onState(
            AndroidWorldCameraState(
                active = active,
                ready = ready && freshness.isFresh(SystemClock.elapsedRealtimeNanos()),
                lens = currentLens,
                generation = generation,
                switching = switchBarrier.isSwitching,
                errorMessage = errorMessage,
            ),
        )
    }

    private fun requireMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Camera control must run on main" }
    }
}
