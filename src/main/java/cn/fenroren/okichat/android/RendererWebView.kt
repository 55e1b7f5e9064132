/*
 * Shows a GLB model through a web page rendered in an Android WebView, embedded in Compose.
 * OKichatApp runs GlbPreflight on a model file under filesDir. It then shows either a static
 * status screen or a screen that hosts RendererWebView under a small status overlay.
 * RendererWebView either takes a parked WebView from RendererWarmSessionCache or builds a new one.
 * It routes every page request through RendererAssetGateway and passes JavaScript events and
 * frames through a RendererEventBridge stored in the view's tag. On release it either parks the
 * view back in the cache or tears it down. prewarmRendererSession builds and parks a detached
 * WebView on the main thread ahead of time, so that a later RendererWebView with the same cache
 * key can acquire it.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.MutableContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File

/**
 * Root composable. It chooses the screen from the preflight result and holds no state of its own
 * apart from the remembered file and result.
 */
@Composable
fun OKichatApp() {
    val context = LocalContext.current
    val modelFile = remember(context) { File(context.filesDir, "spike/xiaoshu.glb") }
    // The length is read on every recomposition and used as a remember key, so preflight reruns
    // when the file's size changes; an overwrite that keeps the same size keeps the old result.
    val fileSize = modelFile.length()
    val preflight = remember(modelFile, fileSize) { GlbPreflight.inspect(modelFile) }

    MaterialTheme {
        // Only a valid preflight leads to the WebView renderer; any other result shows the static
        // screen.
        if (preflight.isValid) {
            GlbSpikeScreen(modelFile, preflight)
        } else {
            G0ReadyScreen()
        }
    }
}

/**
 * Static fallback shown when preflight fails. It has no inputs, state or interaction.
 */
@Composable
private fun G0ReadyScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFFF6F1FF), Color(0xFFFFF8F2)),
                ),
            )
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = Color.White.copy(alpha = 0.92f),
            shadowElevation = 8.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 30.dp, vertical = 34.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A 999.dp corner radius is larger than the chip's height, so the corners clamp
                // into a fully rounded pill.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = Color(0xFFFFD9EF),
                ) {
                    Text(
                        text = "G0 指纹档案中",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                        color = Color(0xFF9B1E58),
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                Text(
                    text = "小树不会假装已恢复",
                    color = Color(0xFF4C2638),
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(
                    text = "完成 G1 预检后，真实 GLB 会交给 Babylon.js；未通过前不接入安卓相机。",
                    color = Color(0xFF7D596C),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/**
 * Holds the latest renderer event in local state so the overlay text follows the page. The state
 * starts at RendererEvent.loading() and is replaced by each event that RendererWebView reports.
 */
@Composable
private fun GlbSpikeScreen(modelFile: File, preflight: GlbPreflightResult) {
    val rendererState = remember { mutableStateOf(RendererEvent.loading()) }
    Box(modifier = Modifier.fillMaxSize()) {
        RendererWebView(
            modelFile = modelFile,
            onEvent = { rendererState.value = it },
        )
        Surface(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(horizontal = 18.dp, vertical = 44.dp),
            shape = RoundedCornerShape(18.dp),
            color = Color(0xE62B2433),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "G1 · 真实 GLB / Babylon.js",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
                // Integer division gives whole MiB rounded down. For example, 5,767,168 bytes
                // shows "5 MiB", and any file under 1,048,576 bytes shows "0 MiB".
                Text(
                    text = "${preflight.byteCount / (1024 * 1024)} MiB · ${rendererState.value.summary}",
                    color = Color(0xFFE5DDEE),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shows the first 16 characters of the digest, or an empty line when sha256 is
                // null.
                Text(
                    text = preflight.sha256.orEmpty().take(16),
                    color = Color(0xFFBCAFC7),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Reports true when the cache holds either a captured frame or a ready event for the key built
 * from this model file and face root.
 */
fun hasWarmRendererFrame(modelFile: File, faceRoot: File?): Boolean {
    val key = RendererWarmSessionCache.key(modelFile, faceRoot)
    return RendererWarmSessionCache.peekFrame(key) != null ||
        RendererWarmSessionCache.peekReadyEvent(key) != null
}

/**
 * Looks up a snapshot under the same key that hasWarmRendererFrame uses. Returns null when none is
 * cached.
 */
fun cachedLastFrameSnapshot(modelFile: File, faceRoot: File?): ImageBitmap? =
    RendererWarmSessionCache.peekSnapshot(RendererWarmSessionCache.key(modelFile, faceRoot))

/**
 * Builds a renderer WebView off-screen and parks it in the cache, so that a later RendererWebView
 * with a matching key can acquire it. Creation is posted to the main looper because WebView must
 * be built on the main thread. onReady, if given, is handed to awaitReadyEvent for the key.
 */
fun prewarmRendererSession(
    context: Context,
    modelFile: File,
    faceRoot: File? = null,
    onReady: ((RendererEvent) -> Unit)? = null,
) {
    // A missing file returns before anything is scheduled. The check is repeated inside the post
    // because the file can disappear before the post runs.
    if (!modelFile.exists()) return
    // The application context keeps the parked view from holding on to an Activity. The caller's
    // context is the fallback when applicationContext is null.
    val appContext = context.applicationContext ?: context
    val key = RendererWarmSessionCache.key(modelFile, faceRoot)
    // The entry is checked twice. The outer check avoids posting at all, and the inner one catches
    // an entry registered by another post or a RendererWebView between the post and its run.
    if (!RendererWarmSessionCache.hasEntry(key)) {
        Handler(Looper.getMainLooper()).post {
            if (!modelFile.exists()) return@post
            if (RendererWarmSessionCache.hasEntry(key)) {
                onReady?.let { RendererWarmSessionCache.awaitReadyEvent(key, it) }
                return@post
            }
            // Any failure while building the view is swallowed. In that case nothing is registered
            // and onReady is never called.
            runCatching {
                val gateway = RendererAssetGateway(appContext, modelFile, faceRoot)
                WebView.setWebContentsDebuggingEnabled(false)
                val mutableContext = MutableContextWrapper(appContext)
                val webView = object : WebView(mutableContext) {}
                // The parked view takes no clicks, focus or accessibility, so it acts only as a
                // drawing surface.
                webView.isClickable = false
                webView.isFocusable = false
                webView.isFocusableInTouchMode = false
                webView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                // JavaScript is on, while DOM storage, file access and content access are off, so
                // the page gets resources only through the gateway in shouldInterceptRequest.
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = false
                webView.settings.allowFileAccess = false
                webView.settings.allowContentAccess = false
                webView.settings.mediaPlaybackRequiresUserGesture = true
                // Events from the page are recorded under the cache key. After a firstFrame or
                // stabilized event the key is passed to pauseIfIdle, so a session that nobody has
                // acquired yet is handed back to the cache once it has drawn.
                val bridge = RendererEventBridge(
                    webView,
                    cacheKey = key,
                    onEvent = { event ->
                        RendererWarmSessionCache.recordEvent(key, event)
                        if (event.type == "firstFrame" || event.type == "stabilized") {
                            RendererWarmSessionCache.pauseIfIdle(key)
                        }
                    },
                    captureStabilizedFrame = false,
                    onFrameCapture = { bmp -> RendererWarmSessionCache.recordFrame(key, bmp) },
                )
                // The bridge is stored in the tag so the lifecycle observer, the update callback
                // and onRelease can reach it from the view alone.
                webView.tag = bridge
                webView.addJavascriptInterface(bridge, "AndroidRenderer")
                webView.webViewClient = object : WebViewClient() {
                    // Every request goes to the gateway. Returning null lets the WebView handle
                    // the request itself.
                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest,
                    ): WebResourceResponse? = gateway.open(request.url)

                    override fun onReceivedError(
                        view: WebView,
                        request: WebResourceRequest,
                        error: WebResourceError,
                    ) {
                        // Only a main-frame load failure becomes an error event; failed
                        // subresources are ignored here.
                        if (!request.isForMainFrame) return
                        RendererWarmSessionCache.recordEvent(key, RendererEvent.error(error.description.toString()))
                    }
                }
                // The entry is registered before loadUrl so that events from the page find it, and
                // before awaitReadyEvent so that the waiter attaches to an existing entry.
                RendererWarmSessionCache.registerParked(key, webView, bridge)
                if (onReady != null) {
                    RendererWarmSessionCache.awaitReadyEvent(key, onReady)
                }
                // The face query flag is added only when a face root is given, giving either
                // spike.html?face=1 or plain spike.html.
                val faceArg = if (faceRoot != null) "?face=1" else ""
                // Give the detached WebView a size so the renderer can draw offscreen.
                webView.layout(0, 0, 418, 508)
                webView.loadUrl("https://okichat.local/renderer/spike.html$faceArg")
            }
        }
        return
    }
    // When an entry already exists, only the waiter is attached. It is still posted to the main
    // looper, so onReady is handled from the main thread on both paths.
    if (onReady != null) {
        Handler(Looper.getMainLooper()).post { RendererWarmSessionCache.awaitReadyEvent(key, onReady) }
    }
}

/**
 * Hosts the renderer page and reports its events to onEvent. Plain uses share a warm WebView
 * through the cache. Capture, mirror and overlay uses get a private view that is destroyed on
 * release.
 */
@Composable
fun RendererWebView(
    modelFile: File,
    faceRoot: File? = null,
    command: RendererCommand? = null,
    captureStabilizedFrame: Boolean = false,
    mirrorLiveFrames: Boolean = false,
    isCompanionOverlay: Boolean = false,
    modifier: Modifier = Modifier.fillMaxSize(),
    onEvent: (RendererEvent) -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Stabilized-frame captures, mirrored views and companion overlays never share the cached
    // session. With a null key they always get a fresh WebView and destroy it on release.
    val warmSessionKey = remember(modelFile, faceRoot, captureStabilizedFrame, mirrorLiveFrames, isCompanionOverlay) {
        if (captureStabilizedFrame || mirrorLiveFrames || isCompanionOverlay) null else RendererWarmSessionCache.key(modelFile, faceRoot)
    }
    // A new token identity is made whenever the inputs change. The cache uses it in acquire,
    // register and park to tell this composition's claim on an entry apart from others'.
    val ownerToken = remember(modelFile, faceRoot, captureStabilizedFrame, mirrorLiveFrames, isCompanionOverlay) { Any() }
    // Holds the view that the lifecycle observer acts on. It is set in the factory and cleared in
    // onRelease only if it still points at the released view.
    val webViewState = remember(modelFile, faceRoot, isCompanionOverlay) { mutableStateOf<WebView?>(null) }
    val latestFrame = remember(modelFile, faceRoot, captureStabilizedFrame, mirrorLiveFrames, isCompanionOverlay) {
        mutableStateOf(warmSessionKey?.let { RendererWarmSessionCache.peekFrame(it) })
    }
    // Replays a ready event that is already cached, so a reused session reports ready without
    // waiting for the page to send it again.
    LaunchedEffect(warmSessionKey) {
        warmSessionKey?.let { key ->
            RendererWarmSessionCache.peekReadyEvent(key)?.let(onEvent)
        }
    }

    // The observer is re-registered when the owner or the current view changes. It reads the view
    // when each event arrives and skips views whose bridge is already disposed.
    DisposableEffect(lifecycleOwner, webViewState.value) {
        val observer = LifecycleEventObserver { _, event ->
            val view = webViewState.value ?: return@LifecycleEventObserver
            val bridge = view.tag as? RendererEventBridge
            if (bridge?.isDisposed() == true) return@LifecycleEventObserver
            when (event) {
                // On resume the view is resumed before the script is unpaused. On pause the script
                // is paused before the view, so both script calls are issued while the view is
                // active.
                Lifecycle.Event.ON_RESUME -> {
                    view.onResume()
                    view.evaluateJavascript("window.OKichatRenderer?.setPaused(false);", null)
                }
                Lifecycle.Event.ON_PAUSE -> {
                    view.evaluateJavascript("window.OKichatRenderer?.setPaused(true);", null)
                    view.onPause()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(modifier = modifier) {
        // Changing any of these inputs makes a new AndroidView. The old view goes through
        // onRelease and the factory runs again with the new key and token.
        key(modelFile, faceRoot, captureStabilizedFrame, mirrorLiveFrames, isCompanionOverlay) {
        AndroidView(
        factory = { context ->
            val warmEntry = warmSessionKey?.let {
                // A non-null entry means a cached WebView for this key was handed to this owner
                // token. Otherwise a fresh view is built below.
                RendererWarmSessionCache.acquire(context, it, ownerToken)
            }
            if (warmEntry != null) {
                (warmEntry.webView.parent as? ViewGroup)?.removeView(warmEntry.webView)
                webViewState.value = warmEntry.webView
                // Rebinds the reused bridge to this composition. Events and frames are still
                // recorded into the cache under the key before they reach the caller.
                warmEntry.bridge.bindCallbacks(
                    onEvent = { event ->
                        warmSessionKey?.let { RendererWarmSessionCache.recordEvent(it, event) }
                        onEvent(event)
                    },
                    captureStabilizedFrame = captureStabilizedFrame,
                    onFrameCapture = { bmp ->
                        warmSessionKey?.let { RendererWarmSessionCache.recordFrame(it, bmp) }
                        latestFrame.value = bmp
                    },
                )
                // updateCommand reports whether the command differs from the one the bridge last
                // held. If it differs, the session is reset and the command applied; if not, the
                // session is only reset. For example, a null command always gives just
                // resetSession.
                val commandChanged = warmEntry.bridge.updateCommand(command)
                val commandScript = command?.takeIf { commandChanged }
                    ?.let { "window.OKichatRenderer?.resetSession?.(); window.OKichatRenderer?.applyCommand(${it.toJson()});" }
                    ?: "window.OKichatRenderer?.resetSession?.();"
                // The view is resumed and unpaused, and a resize event is sent so that the page
                // measures its new host.
                warmEntry.webView.onResume()
                warmEntry.webView.evaluateJavascript(
                    "window.OKichatRenderer?.setPaused(false); $commandScript window.dispatchEvent(new Event('resize'));",
                    null,
                )
                // Posted to the view so that the cached ready event reaches the caller after the
                // factory has returned the view.
                warmEntry.lastReadyEvent?.let { event -> warmEntry.webView.post { onEvent(event) } }
                return@AndroidView warmEntry.webView
            }
            val gateway = RendererAssetGateway(context.applicationContext ?: context, modelFile, faceRoot)
            WebView.setWebContentsDebuggingEnabled(false)
            val mutableContext = MutableContextWrapper(context)
            object : WebView(mutableContext) {}.apply {
                webViewState.value = this
                isClickable = false
                isFocusable = false
                isFocusableInTouchMode = false
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.mediaPlaybackRequiresUserGesture = true
                val bridge = RendererEventBridge(
                    this,
                    cacheKey = warmSessionKey,
                    onEvent = { event ->
                        warmSessionKey?.let { RendererWarmSessionCache.recordEvent(it, event) }
                        onEvent(event)
                    },
                    captureStabilizedFrame = captureStabilizedFrame,
                    onFrameCapture = { bmp ->
                        warmSessionKey?.let { RendererWarmSessionCache.recordFrame(it, bmp) }
                        latestFrame.value = bmp
                    },
                )
                // Records the initial command in the bridge, so the update callback sends
                // applyCommand only when a later command differs from it.
                bridge.updateCommand(command)
                tag = bridge
                addJavascriptInterface(bridge, "AndroidRenderer")
                webChromeClient = object : WebChromeClient() {}
                webViewClient = object : WebViewClient() {
                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest,
                    ): WebResourceResponse? = gateway.open(request.url)

                    override fun onReceivedError(
                        view: WebView,
                        request: WebResourceRequest,
                        error: WebResourceError,
                    ) {
                        if (!request.isForMainFrame) return
                        val event = RendererEvent.error(error.description.toString())
                        warmSessionKey?.let { RendererWarmSessionCache.recordEvent(it, event) }
                        onEvent(event)
                    }
                }
                // Only shared sessions are registered in the cache. Views with a null key stay
                // private to this composition.
                warmSessionKey?.let {
                    RendererWarmSessionCache.register(
                        it,
                        this,
                        bridge,
                        ownerToken,
                    )
                }
                val faceArg = if (faceRoot != null) "?face=1" else ""
                // The mirror flag uses "?" or "&" depending on whether a face flag is already
                // present. For example, face plus mirror gives "?face=1&mirror=1", and mirror
                // alone gives "?mirror=1".
                val mirrorArg = if (mirrorLiveFrames) (if (faceArg.isBlank()) "?mirror=1" else "&mirror=1") else ""
                loadUrl("https://okichat.local/renderer/spike.html$faceArg$mirrorArg")
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { view ->
            val bridge = view.tag as? RendererEventBridge
                if (bridge?.updateCommand(command) == true && command != null) {
                    view.evaluateJavascript(
                        "window.OKichatRenderer?.applyCommand(${command.toJson()});",
                        null,
                    )
                }
        },
        onRelease = { view ->
            if (webViewState.value === view) {
                webViewState.value = null
            }
            if (warmSessionKey == null || !RendererWarmSessionCache.park(warmSessionKey, view, ownerToken)) {
                val bridge = view.tag as? RendererEventBridge
                bridge?.unbindCallbacks()
                (view.parent as? ViewGroup)?.removeView(view)
                // Teardown runs only when there is no bridge or markDisposed returns true. Each
                // step is wrapped on its own, so one failure does not skip the later steps, and
                // the scene is disposed before the interface is removed and the view destroyed.
                if (bridge == null || bridge.markDisposed()) {
                    runCatching { view.evaluateJavascript("window.OKichatRenderer?.disposeSceneAndContext?.();", null) }
                    runCatching { view.stopLoading() }
                    runCatching { view.removeJavascriptInterface("AndroidRenderer") }
                    runCatching { view.destroy() }
                }
            }
        },
        )
        }

        // For mirror or capture use, the latest captured frame is drawn over the WebView and
        // stretched to the box with FillBounds.
        if ((mirrorLiveFrames || captureStabilizedFrame) && latestFrame.value != null) {
            Image(
                bitmap = latestFrame.value!!,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
        }
    }
}

/**
 * Private wrapper that renders OKichatApp with no parameters.
 */
@Composable
private fun OKichatAppPreview() {
    OKichatApp()
}
