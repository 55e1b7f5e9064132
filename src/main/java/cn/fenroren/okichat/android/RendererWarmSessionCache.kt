/*
 * Keeps a few rendering WebViews alive across screens, keyed by model file and face root, so a
 * returning screen can reuse a warm renderer or show a stored frame instead of reloading. Each
 * public method takes this object's lock and delegates to a generic pool. This object supplies the
 * Android side: main-looper scheduling, posting onto a WebView, detaching and pausing on park or
 * idle, and teardown on destroy.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.MutableContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

object RendererWarmSessionCache {

    /**
     * Pool record for one key; the mutable fields are volatile so writes made on one thread are
     * seen on others, and a new entry starts in use unless built with inUse = false, as
     * registerParked does.
     */
    class WarmRendererEntry(
        override val key: String,
        val webView: WebView,
        val bridge: RendererEventBridge,
        @Volatile override var ownerToken: Any? = null,
        @Volatile override var lastFrame: ImageBitmap? = null,
        @Volatile override var lastReadyEvent: RendererEvent? = null,
        @Volatile override var hasError: Boolean = false,
        @Volatile override var inUse: Boolean = true,
        @Volatile override var lastAccessEpochMs: Long = System.currentTimeMillis(),
        override val readyWaiters: MutableList<(RendererEvent) -> Unit> = mutableListOf()
    ) : WarmRendererPoolNode

    private const val MAX_WARM_SESSIONS = 3
    private const val MAX_SNAPSHOTS = 6
    private const val IDLE_RECLAIM_DELAY_MS = 4_000L

    /**
     * If building the handler throws, it stays null; delayed scheduling and cancelling then do
     * nothing, and destroyEntry destroys at once.
     */
    private val mainHandler by lazy {
        runCatching { Handler(Looper.getMainLooper()) }.getOrNull()
    }

    /**
     * scheduleDelayed returns the Runnable itself as the cancel token, which cancelScheduled hands
     * back to removeCallbacks. Parking drops callbacks and the parent view, and points the wrapper
     * at the application context, keeping the old base if that is null, so the screen's context is
     * no longer held. It then asks the page to snapshot and pause.
     */
    private val pool = RendererWarmSessionPool<WarmRendererEntry>(
        maxWarmSessions = MAX_WARM_SESSIONS,
        maxSnapshots = MAX_SNAPSHOTS,
        idleReclaimDelayMs = IDLE_RECLAIM_DELAY_MS,
        scheduleDelayed = { delayMs, action ->
            mainHandler?.postDelayed(action, delayMs)
            action
        },
        cancelScheduled = { token ->
            (token as? Runnable)?.let { mainHandler?.removeCallbacks(it) }
        },
        postToEntry = { entry, action ->
            entry.webView.post(action)
        },
        onParkEntry = { entry ->
            entry.bridge.unbindCallbacks()
            (entry.webView.parent as? ViewGroup)?.removeView(entry.webView)
            (entry.webView.context as? MutableContextWrapper)?.let {
                it.baseContext = it.applicationContext ?: it.baseContext
            }
            entry.webView.evaluateJavascript(
                "window.OKichatRenderer?.captureSnapshotNow?.(); window.OKichatRenderer?.setPaused(true);",
                null
            )
        },
        onPauseIdleEntry = { entry ->
            if (!entry.inUse) {
                // Only runs for entries no owner holds; an exception from onPause is swallowed.
                entry.bridge.unbindCallbacks()
                entry.webView.evaluateJavascript("window.OKichatRenderer?.setPaused(true);", null)
                runCatching { entry.webView.onPause() }
            }
        },
        onDestroyEntry = { entry ->
            destroyEntry(entry)
        }
    )

    @Synchronized
    fun activeWebViewCount(): Int = pool.activeWebViewCount()

    fun key(modelFile: File, faceRoot: File?): String {
        // A null face root leaves a trailing bar, e.g. /m/a.bin with no face root gives
        // "/m/a.bin|".
        return modelFile.absolutePath + "|" + (faceRoot?.absolutePath ?: "")
    }

    @Synchronized
    fun hasEntry(key: String): Boolean = pool.hasEntry(key)

    @Synchronized
    fun isSessionAlive(key: String): Boolean {
        // Alive needs both an attached parent and an undisposed bridge; parking removes the
        // parent, so a parked entry reports false.
        return pool.isSessionAlive(key) { entry ->
            entry.webView.parent != null && !entry.bridge.isDisposed()
        }
    }

    @Synchronized
    fun hasLiveSession(modelFile: File, faceRoot: File?): Boolean {
        return isSessionAlive(key(modelFile, faceRoot))
    }

    @Synchronized
    fun peekFrame(key: String): ImageBitmap? = pool.peekFrame(key)

    @Synchronized
    fun peekReadyEvent(key: String): RendererEvent? = pool.peekReadyEvent(key)

    @Synchronized
    fun hasActiveInUseFrame(key: String): Boolean = pool.hasActiveInUseFrame(key)

    @Synchronized
    fun peekSnapshot(key: String): ImageBitmap? = pool.peekSnapshot(key)

    @Synchronized
    fun acquire(context: Context, key: String, ownerToken: Any): WarmRendererEntry? {
        // Reuse check: a disposed bridge rejects the entry; a MutableContextWrapper is retargeted
        // to the caller's context and accepted; otherwise only an entry built on this exact
        // context passes.
        return pool.acquire(key, ownerToken) { entry ->
            if (entry.bridge.isDisposed()) {
                false
            } else {
                val wrapper = entry.webView.context as? MutableContextWrapper
                if (wrapper != null) {
                    wrapper.baseContext = context
                    true
                } else {
                    entry.webView.context === context
                }
            }
        }
    }

    @Synchronized
    fun register(key: String, webView: WebView, bridge: RendererEventBridge, ownerToken: Any) {
        pool.register(key, WarmRendererEntry(key, webView, bridge, ownerToken), ownerToken)
    }

    @Synchronized
    fun registerParked(key: String, webView: WebView, bridge: RendererEventBridge) {
        pool.registerParked(key, WarmRendererEntry(key, webView, bridge, inUse = false))
    }

    @Synchronized
    fun pauseIfIdle(key: String) {
        pool.pauseIfIdle(key)
    }

    @Synchronized
    fun recordFrame(key: String, frame: ImageBitmap) {
        pool.recordFrame(key, frame)
    }

    @Synchronized
    fun recordSnapshot(key: String, frame: ImageBitmap) {
        pool.recordSnapshot(key, frame)
    }

    @Synchronized
    fun awaitReadyEvent(key: String, onReady: (RendererEvent) -> Unit) {
        pool.awaitReadyEvent(key, onReady)
    }

    @Synchronized
    fun recordEvent(key: String, event: RendererEvent) {
        pool.recordEvent(key, event)
    }

    @Synchronized
    fun park(key: String, webView: WebView, ownerToken: Any): Boolean {
        // Parks only when the stored entry holds this exact WebView instance, so a caller with a
        // different WebView under the same key cannot park it.
        return pool.park(key, ownerToken) { entry -> entry.webView === webView }
    }

    @Synchronized
    fun scheduleIdleReclaimAll(delayMs: Long = IDLE_RECLAIM_DELAY_MS) {
        pool.scheduleIdleReclaimAll(delayMs)
    }

    @Synchronized
    fun invalidate(modelFile: File, faceRoot: File?) {
        invalidate(key(modelFile, faceRoot))
    }

    @Synchronized
    fun invalidate(key: String) {
        pool.invalidate(key)
    }

    @Synchronized
    fun reclaimAllNow(reason: String = "manual") {
        pool.reclaimAllNow(reason)
    }

    @Synchronized
    fun clearAllForPurge() {
        pool.clearAllForPurge()
    }

    private fun destroyEntry(entry: WarmRendererEntry) {
        // Teardown goes ahead only when markDisposed returns true; otherwise nothing more is done.
        if (!entry.bridge.markDisposed()) {
            return
        }
        runCatching {
            entry.bridge.unbindCallbacks()
            (entry.webView.parent as? ViewGroup)?.removeView(entry.webView)
            // The WebView is destroyed only once: after the JS dispose callback or the 250 ms fallback.
            val destroyed = AtomicBoolean(false)
            // compareAndSet lets whichever arrives first, the JS callback, the failure path or the
            // fallback, perform the destroy; later calls skip it, and errors inside are swallowed.
            val doDestroy = {
                if (destroyed.compareAndSet(false, true)) {
                    runCatching {
                        entry.webView.stopLoading()
                        entry.webView.removeJavascriptInterface("AndroidRenderer")
                        entry.webView.destroy()
                    }
                }
                Unit
            }
            val handler = mainHandler
            if (handler != null) {
                // On the main thread, asks the page to release its scene and context and destroys
                // once the script completes; if the call throws, destroys at once.
                handler.post {
                    runCatching {
                        entry.webView.evaluateJavascript(
                            "window.OKichatRenderer?.disposeSceneAndContext?.();"
                        ) {
                            doDestroy()
                        }
                    }.onFailure { doDestroy() }
                }
                handler.postDelayed({ doDestroy() }, 250L)
            } else {
                // Without a main handler, the page gets no dispose request and the WebView is
                // destroyed directly on the calling thread.
                doDestroy()
            }
        }
    }
}
