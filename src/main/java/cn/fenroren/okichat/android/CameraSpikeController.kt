/*
 * Runs a CameraX check on the main thread. Start binds preview and analysis to the front lens, or
 * to the back lens if there is no front lens. The analyzer counts frames, and after the second
 * front frame it asks to flip to the back lens. Each async step carries the start epoch and drops
 * itself once stop, close or fail has moved the epoch on. Publish sends a snapshot of the run,
 * freshness and switch state to onState.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class CameraSpikeController(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
    private val onState: (CameraSpikeState) -> Unit,
) {
    /**
     * Analyzer results are posted here because publish and flip must run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread runs the analyzer, so frames are handled one at a time. Close shuts
     * the thread down.
     */
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "oki-camera-analysis").apply { isDaemon = true }
    }
    private val runIntent = CameraRunIntentState()
    private val freshness = CameraFrameFreshnessState()
    private val switchBarrier = CameraSwitchFrameBarrierState()
    private var provider: ProcessCameraProvider? = null

    private var active = false
    private var closed = false
    private var generation = 0L
    private var totalFrames = 0
    private var switched = false
    private var error: String? = null
    private var currentLens = CameraLens.FRONT

    fun start() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Camera start must run on main" }
        // A second start while a run is wanted does nothing; stop must come first.
        if (closed || runIntent.desiredRunning) return
        val startEpoch = runIntent.beginStart()
        generation += 1L
        totalFrames = 0
        switched = false
        active = false
        error = null
        freshness.invalidate()
        switchBarrier.reset()
        publish()

        val future = ProcessCameraProvider.getInstance(context)
        future.addListener(
            {
                // The provider can arrive after stop, close or a newer start. The epoch check
                // drops it in those cases.
                if (!runIntent.permits(startEpoch) || closed) return@addListener
                runCatching {
                    provider = future.get()
                    // Falls back to the back lens when no front camera is found or the lookup
                    // throws.
                    val initialLens = if (hasLens(CameraLens.FRONT)) CameraLens.FRONT else CameraLens.BACK
                    currentLens = initialLens
                    bind(startEpoch, initialLens)
                }.onFailure { cause ->
                    fail(startEpoch, cause.javaClass.simpleName)
                }
            },
            ContextCompat.getMainExecutor(context),
        )
    }

    fun stop() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Camera stop must run on main" }
        // A repeat stop returns here and leaves generation unchanged.
        if (!runIntent.desiredRunning) return
        runIntent.revoke()
        generation += 1L
        active = false
        freshness.invalidate()
        switchBarrier.reset()
        provider?.unbindAll()
        publish()
    }

    /**
     * Calls stop first, so the camera is unbound before the executor is shut down.
     */
    fun close() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Camera close must run on main" }
        stop()
        closed = true
        analysisExecutor.shutdownNow()
    }

    /**
     * Unbinds the previous lens before binding preview and analysis for the new one. A failure
     * goes to fail with the exception's class name.
     */
    private fun bind(startEpoch: Long, lens: CameraLens) {
        if (!runIntent.permits(startEpoch) || closed) return
        val camera = provider ?: return
        val selector = selector(lens)
        if (!camera.hasCamera(selector)) {
            fail(startEpoch, "missing_${lens.name.lowercase()}_camera")
            return
        }

        val preview = Preview.Builder().build().apply {
            setSurfaceProvider(previewView.surfaceProvider)
        }
        // A new counter for each bind, so lensFrame counts from 1 on each lens.
        val frameCounter = AtomicInteger()
        // Keeps only the newest frame, so a slow analyzer skips frames instead of queueing them.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build().apply {
                setAnalyzer(analysisExecutor) { frame -> acceptFrame(startEpoch, lens, frameCounter.incrementAndGet(), frame) }
            }

        runCatching {
            camera.unbindAll()
            camera.bindToLifecycle(lifecycleOwner, selector, preview, analysis)
            active = true
            currentLens = lens
            publish()
        }.onFailure { cause ->
            fail(startEpoch, cause.javaClass.simpleName)
        }
    }

    /**
     * Runs on the analysis thread. Frames from a revoked start are closed unused, and a REJECT
     * decision from the barrier only closes the frame.
     */
    private fun acceptFrame(startEpoch: Long, lens: CameraLens, lensFrame: Int, frame: ImageProxy) {
        try {
            if (!runIntent.permits(startEpoch)) return
            val decision = switchBarrier.evaluate(lens)
            when (decision) {
                CameraSwitchFrameDecision.REJECT -> Unit
                CameraSwitchFrameDecision.ACCEPT,
                CameraSwitchFrameDecision.ACCEPT_AND_READY -> {
                    // Only accepted frames refresh the capture time that publish checks.
                    freshness.recordCapture(SystemClock.elapsedRealtimeNanos())
                    totalFrames += 1
                    if (decision == CameraSwitchFrameDecision.ACCEPT_AND_READY) switched = true
                    mainHandler.post {
                        // Checked again on main, because stop or fail may have come in after the
                        // frame was accepted.
                        if (!runIntent.permits(startEpoch)) return@post
                        currentLens = lens
                        publish()
                        // Example: front frames 1 and 2 arrive. After frame 2, if no switch has
                        // finished, flip is asked for the back lens.
                        if (!switched && lens == CameraLens.FRONT && lensFrame >= 2) {
                            flip(startEpoch)
                        }
                    }
                }
            }
        } finally {
            // Every frame is closed, even on early return, so CameraX can deliver the next one.
            frame.close()
        }
    }

    private fun flip(startEpoch: Long) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Later front frames that arrive during or after a switch do not start another flip.
        if (!runIntent.permits(startEpoch) || switchBarrier.isSwitching || switched) return
        val nextLens = if (currentLens == CameraLens.FRONT) CameraLens.BACK else CameraLens.FRONT
        if (!hasLens(nextLens)) {
            fail(startEpoch, "missing_${nextLens.name.lowercase()}_camera")
            return
        }
        // Clears freshness, so the new lens must deliver a frame before publish reports fresh
        // again.
        generation += 1L
        freshness.invalidate()
        switchBarrier.begin(nextLens)
        publish()
        bind(startEpoch, nextLens)
    }

    private fun fail(startEpoch: Long, message: String) {
        // A stale epoch returns before touching state, so a late failure cannot wipe a newer run.
        if (runIntent.fail(startEpoch) == null) return
        provider?.unbindAll()
        active = false
        freshness.invalidate()
        switchBarrier.reset()
        error = message
        publish()
    }

    private fun hasLens(lens: CameraLens): Boolean {
        return runCatching { provider?.hasCamera(selector(lens)) ?: false }.getOrDefault(false)
    }

    private fun selector(lens: CameraLens): CameraSelector {
        return if (lens == CameraLens.FRONT) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
    }

    private fun publish() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Camera state must publish on main" }
        val fresh = freshness.isFresh(SystemClock.elapsedRealtimeNanos())
        // passed holds only with an active binding, a finished switch, a frame within the window
        // and no error.
        onState(
            CameraSpikeState(
                active = active,
                frameCount = totalFrames,
                lens = currentLens,
                generation = generation,
                fresh = fresh,
                switching = switchBarrier.isSwitching,
                switched = switched,
                passed = active && switched && fresh && error == null,
                error = error,
            ),
        )
    }
}
