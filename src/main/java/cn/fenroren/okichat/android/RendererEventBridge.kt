/*
 * Connects a WebView's JavaScript renderer to Kotlin. JavaScript pulls the latest queued command
 * with takePendingCommand and sends events, frames and snapshots back as strings. Events reach the
 * current callback on the WebView's thread, and the first "stabilized" event can trigger one frame
 * capture request. Frame and snapshot payloads are Base64 image bytes, decoded on one shared
 * background thread. Callbacks can be swapped or cleared while the bridge lives, so the fields
 * they use are volatile.
 */
package cn.fenroren.okichat.android

import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class RendererEventBridge(
    private val webView: WebView,
    private val cacheKey: String? = null,
    onEvent: (RendererEvent) -> Unit,
    captureStabilizedFrame: Boolean,
    onFrameCapture: (ImageBitmap) -> Unit,
) {
    private companion object {
        /**
         * This executor is shared by every bridge instance, so decodes from all WebViews run one
         * at a time. Its daemon threads do not keep the process alive.
         */
        private val frameDecodeExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "oki-renderer-frame-decode").apply { isDaemon = true }
        }
    }

    @Volatile
    private var eventCallback = onEvent

    @Volatile
    private var frameCallback = onFrameCapture

    @Volatile
    private var shouldCaptureStabilizedFrame = captureStabilizedFrame
    /**
     * This is set only once per bridge. bindCallbacks does not reset it, even with resetSequence,
     * so at most one capture is requested per bridge.
     */
    private var didRequestFrameCapture = false
    private var commandSequence = 0L

    @Volatile
    private var pendingCommand = ""
    private val frameDecodeInFlight = AtomicBoolean(false)
    private val disposed = AtomicBoolean(false)

    fun markDisposed(): Boolean = disposed.compareAndSet(false, true)

    fun isDisposed(): Boolean = disposed.get()

    fun bindCallbacks(
        onEvent: (RendererEvent) -> Unit,
        captureStabilizedFrame: Boolean,
        onFrameCapture: (ImageBitmap) -> Unit,
        resetSequence: Boolean = false,
    ) {
        eventCallback = onEvent
        shouldCaptureStabilizedFrame = captureStabilizedFrame
        frameCallback = onFrameCapture
        if (resetSequence) {
            commandSequence = 0L
            pendingCommand = ""
        }
    }

    fun unbindCallbacks() {
        eventCallback = {}
        frameCallback = {}
    }

    fun updateCommand(command: RendererCommand?): Boolean {
        // Only strictly newer sequences are stored. For example, with commandSequence 5, a command
        // with sequence 3 or 5 returns false and one with sequence 6 replaces the pending JSON.
        if (command == null || command.sequence <= commandSequence) return false
        commandSequence = command.sequence
        pendingCommand = command.toJson()
        return true
    }

    @JavascriptInterface
    fun takePendingCommand(): String = pendingCommand

    @JavascriptInterface
    fun onEvent(payload: String) {
        val event = RendererEvent.fromJson(payload)
        // JavaScript interface calls arrive off the main thread, so callbacks and
        // evaluateJavascript run through the WebView's own thread.
        webView.post {
            eventCallback(event)
            if (
                shouldCaptureStabilizedFrame &&
                event.type == "stabilized" &&
                !didRequestFrameCapture
            ) {
                didRequestFrameCapture = true
                webView.evaluateJavascript("window.OKichatRenderer?.captureFrame();", null)
            }
        }
    }

    @JavascriptInterface
    fun onFrameCapture(payload: String) {
        // A frame that arrives while another decode is running is dropped, not queued.
        if (!frameDecodeInFlight.compareAndSet(false, true)) return
        frameDecodeExecutor.execute {
            try {
                val imageBitmap = runCatching {
                    val bytes = Base64.decode(payload, Base64.DEFAULT)
                    BitmapFactory
                        .decodeByteArray(bytes, 0, bytes.size)
                        ?.asImageBitmap()
                }.getOrNull()
                if (imageBitmap != null) {
                    webView.post { frameCallback(imageBitmap) }
                }
            } finally {
                // This is cleared in finally, so a decode that throws still lets later frames
                // through.
                frameDecodeInFlight.set(false)
            }
        }
    }

    @JavascriptInterface
    fun onSnapshotCapture(payload: String) {
        // Without a cache key, snapshots are ignored before any decoding work is queued.
        val key = cacheKey ?: return
        frameDecodeExecutor.execute {
            val imageBitmap = runCatching {
                val bytes = Base64.decode(payload, Base64.DEFAULT)
                BitmapFactory
                    .decodeByteArray(bytes, 0, bytes.size)
                    ?.asImageBitmap()
            }.getOrNull() ?: return@execute
            RendererWarmSessionCache.recordSnapshot(key, imageBitmap)
        }
    }
}
