/*
 * Keeps a process-wide registry of WebViews keyed by string, caps how many entries stay alive, and
 * tears them down. Callers register WebViews. The master hall entry also holds strong references
 * to its WebView and bridge, so it survives while detached. That entry can be prewarmed
 * off-screen, handed out by obtainRetainedMasterHall and returned by detachMasterHallToPool.
 * Registry state is guarded by one lock, and WebView work is posted to the main thread when called
 * from elsewhere. Evictions and releases end in dispatchDestroyOnMainThread, which sends a
 * before_destroy event to the page and may wait for acknowledgeDestroy before destroying the view.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.ViewCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

internal class AndroidWebViewInstanceGovernor {
    companion object {
        /**
         * Single shared registry; the keep-alive pool only works if callers use this instance.
         */
        val shared: AndroidWebViewInstanceGovernor = AndroidWebViewInstanceGovernor()
        /**
         * A hidden master hall becomes a reclaim candidate after 45 s, but the timer also runs on
         * a 45 s period. For example, a hall hidden 10 s after the timer was posted is only 35 s
         * idle when it fires at 45 s, so it is reclaimed at the next tick, 90 s.
         */
        const val MASTER_HALL_IDLE_RECLAIM_MS = 45_000L
        /**
         * Upper bound on how long a release waits for the page to acknowledge before_destroy.
         */
        const val BEFORE_DESTROY_ACK_TIMEOUT_MS = 250L
        /**
         * Counts registry entries, master hall included, not only attached views.
         */
        const val MAXIMUM_LIVE_WEBVIEW_COUNT = 2
    }

    /**
     * webViewRef is always weak. retainedWebView and retainedBridge are strong references set only
     * for the master hall, so it stays alive outside any view hierarchy. lastVisibleAtMs drives
     * both the least-recently-visible eviction and the idle reclaim timer.
     */
    private data class TrackedEntry(
        val key: String,
        val isMasterHall: Boolean,
        val webViewRef: WeakReference<WebView>,
        var retainedWebView: WebView? = null,
        var retainedBridge: AndroidWorldWebBridge? = null,
        var firstFrameReady: Boolean = false,
        var isVisible: Boolean,
        var lastVisibleAtMs: Long,
        var onReclaim: (() -> Unit)?,
        var onFirstFrameReady: (() -> Unit)? = null
    )

    /**
     * Guards entries, reclaimScheduled and the mutable fields of every TrackedEntry.
     */
    private val lock = Any()
    private val entries = mutableMapOf<String, TrackedEntry>()
    /**
     * Null when a main-looper Handler cannot be created. Post sites then run the work on the
     * calling thread, and idle reclaim is not scheduled.
     */
    private val mainHandler = runCatching { Handler(Looper.getMainLooper()) }.getOrNull()
    /**
     * Keeps at most one idle-reclaim callback pending.
     */
    private var reclaimScheduled = false
    /**
     * One latch per key awaiting before_destroy acknowledgement. It is concurrent because
     * acknowledgeDestroy touches it without taking the lock.
     */
    private val pendingDestroyAcks = ConcurrentHashMap<String, CountDownLatch>()

    /**
     * Compose state, so UI reading it recomposes when a render process crash is recorded.
     */
    var crashCount by mutableIntStateOf(0)
        private set

    /**
     * Mirrors entries.size after register and releaseEntry.
     */
    var liveCountForTesting: Int = 0
        private set

    fun register(
        key: String,
        isMasterHall: Boolean,
        webView: WebView,
        bridge: AndroidWorldWebBridge? = null,
        isVisible: Boolean = true,
        onReclaim: (() -> Unit)? = null
    ) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // Registering a non-master entry hides every other non-master entry, so older pages
            // become eviction candidates for the cap below.
            if (!isMasterHall) {
                entries.values
                    .filter { !it.isMasterHall && it.key != key }
                    .forEach { it.isVisible = false }
            }
            // Re-registering a key keeps the first-frame flag, the observers and the master hall
            // bridge when no new ones are passed.
            val existing = entries[key]
            entries[key] = TrackedEntry(
                key = key,
                isMasterHall = isMasterHall,
                webViewRef = WeakReference(webView),
                retainedWebView = if (isMasterHall) webView else null,
                retainedBridge = if (isMasterHall) (bridge ?: existing?.retainedBridge) else null,
                firstFrameReady = existing?.firstFrameReady == true,
                isVisible = isVisible,
                lastVisibleAtMs = now,
                onReclaim = onReclaim ?: existing?.onReclaim,
                onFirstFrameReady = existing?.onFirstFrameReady
            )
            // Runs after the insert, so the new entry counts against the cap. It is visible by
            // default and so is passed over unless it was registered hidden.
            enforceMaxLiveInstancesLocked()
            liveCountForTesting = entries.size
        }
    }

    /**
     * 由 `WebViewClient.onPageCommitVisible` / `onPageFinished` 调用，标记 `key` 已渲染出第一帧，
     * 并在主线程上调用已存储的观察者。`key` 未注册时不做任何事。
     */
    fun markFirstFrameReady(key: String) {
        // The callback is read under the lock but invoked after leaving it, so the observer never
        // runs while the lock is held.
        val callback = synchronized(lock) {
            // Returns from the whole function: an unknown key is a no-op.
            val entry = entries[key] ?: return
            entry.firstFrameReady = true
            entry.onFirstFrameReady
        }
        callback?.let { callback ->
            if (mainHandler != null && Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post { callback() }
            } else {
                callback()
            }
        }
    }

    /**
     * 存储 `onReady` 作为 `key` 的首帧观察者，替换之前的观察者；`onReady == null` 用于清除。
     * 当 `key` 已经渲染出第一帧且 WebView 仍存活时返回 `true`，并立即调用 `onReady`；
     * 否则在下一次 [markFirstFrameReady] 时调用。
     */
    fun observeFirstFrameReady(key: String, onReady: (() -> Unit)?): Boolean {
        // Counts as ready only if the flag is set and the WebView is still reachable; a collected
        // weak reference means not ready.
        val alreadyReady = synchronized(lock) {
            val entry = entries[key] ?: return@synchronized false
            entry.onFirstFrameReady = onReady
            entry.firstFrameReady && (entry.retainedWebView ?: entry.webViewRef.get()) != null
        }
        // The observer stays stored even when called immediately here, so a later
        // markFirstFrameReady calls it again.
        if (alreadyReady && onReady != null) {
            if (mainHandler != null && Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post { onReady() }
            } else {
                onReady()
            }
        }
        return alreadyReady
    }

    fun isFirstFrameReady(key: String): Boolean = synchronized(lock) {
        val entry = entries[key] ?: return@synchronized false
        entry.firstFrameReady && (entry.retainedWebView ?: entry.webViewRef.get()) != null
    }

    /**
     * Used by prewarm to skip building a second master hall for the same key.
     */
    fun hasRetainedMasterHall(key: String): Boolean = synchronized(lock) {
        val entry = entries[key] ?: return@synchronized false
        entry.isMasterHall && (entry.retainedWebView ?: entry.webViewRef.get()) != null
    }

    /**
     * 预热主 Hall WebView 并以不可见状态保留在池中；同一 key 已保留时直接返回。
     */
    fun prewarmMasterHallIfNeeded(
        context: Context,
        accountId: String,
        profileId: String,
        conversationId: String = "",
        okiName: String = "小奥",
        isDark: Boolean = false
    ) {
        // The cache, bridge and WebView get the application context, so the pooled view does not
        // hold an activity.
        val appContext = context.applicationContext
        val assetCache = AndroidWebAssetCache.getInstance(appContext)
        val resolvedAccount = AndroidWebLocalCollectionStore.resolvedAccountId(appContext, accountId)
        val resolvedItem = AndroidWebSubPackageLaunchItem.resolved(
            itemIdOrPackageId = "com.oki.world-hall",
            displayTitle = "小小世界",
            cache = assetCache
        )
        val masterHallItem = resolvedItem.copy(packageId = "master_hall")
        // For example, account a1 and profile p1 give master_hall:master_hall:a1:p1. The profile
        // is the final segment that evictForDeletedProfile matches.
        val key = "master_hall:${masterHallItem.packageId}:$resolvedAccount:$profileId"
        if (hasRetainedMasterHall(key)) return

        val displayName = AndroidGameBridgeCoordinator.shared.resolveCharacterDisplayName(
            profileId = profileId,
            override = okiName,
            context = appContext,
            accountId = resolvedAccount
        )

        // Every path on the virtual https domain is served by handleVirtualAssetPath.
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain("appassets.oki.local")
            .addPathHandler("/") { path ->
                handleVirtualAssetPath(appContext, assetCache, resolvedAccount, profileId, path)
            }
            .build()

        val normalizedPath = masterHallItem.entryPath.trimStart('/')
        val launchURL = "https://appassets.oki.local/${masterHallItem.packageHost}/$normalizedPath"

        val hostActivity = findActivityFromContext(context)
        val hostDecorView = hostActivity?.window?.decorView
        // A blank conversation id falls back to the profile id.
        val resolvedConversationId = conversationId.ifBlank { profileId }
        val containerJson = buildContainerContextJson(
            context = context,
            assetCache = assetCache,
            launchItem = masterHallItem,
            accountId = resolvedAccount,
            profileId = profileId,
            conversationId = resolvedConversationId,
            messageId = "",
            isDark = isDark,
            okiName = displayName,
            isPrewarm = true,
            hostDecorView = hostDecorView
        )

        // Same colours as the fallbackBg applied by script in onPageFinished.
        val bgColor = if (isDark) Color.parseColor("#0E0C0A") else Color.parseColor("#FAF5EE")

        // The MutableContextWrapper lets the base context change later. detachMasterHallToPool and
        // releaseEntry reset it to the application context.
        val webView = AndroidContainerWebView(MutableContextWrapper(appContext)).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(bgColor)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            // Blocks mixed content and file or content access. Zoom is disabled and textZoom is
            // pinned to 100, so page layout ignores the system font scale.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.textZoom = 100
            overScrollMode = View.OVER_SCROLL_NEVER
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            isFocusable = true
            isFocusableInTouchMode = true
            // 按下/拖动时阻止父容器拦截触摸事件
            setOnTouchListener { view, event ->
                val action = event.actionMasked
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                }
                // Returning false lets the WebView still handle the event itself.
                false
            }
        }

        // The open and close callbacks are no-ops for this prewarmed instance. onReclaim below
        // destroys this bridge.
        val bridgeRef = AndroidWorldWebBridge(
            context = appContext,
            webView = webView,
            instanceKey = key,
            defaultPackageId = masterHallItem.packageId,
            cache = assetCache,
            accountId = resolvedAccount,
            profileId = profileId,
            conversationId = resolvedConversationId,
            callSessionId = "",
            inVoiceCallSheet = false,
            okiName = displayName,
            onOpenPackage = { },
            onCloseContainer = { }
        )

        // The page reaches the bridge under this global name.
        webView.addJavascriptInterface(bridgeRef, "OkiAndroidBridge")
        val bootstrap = buildDocumentStartScript(masterHallItem, containerJson, isDark)
        // Document-start injection is used only when supported and only for the virtual origin.
        // onPageStarted also evaluates the bootstrap, so it runs either way, twice when the
        // feature exists.
        val documentStartReady = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        if (documentStartReady) {
            runCatching {
                WebViewCompat.addDocumentStartJavaScript(
                    webView,
                    bootstrap,
                    setOf("https://appassets.oki.local")
                )
            }
        }
        // Pushes the safe area to the page each time window insets are applied.
        ViewCompat.setOnApplyWindowInsetsListener(webView) { view, insets ->
            val safeArea = resolveAndroidWebSafeAreaDp(
                context = view.context,
                view = view,
                insets = insets,
                usesExternalSafeAreaBridge = true
            )
            dispatchSafeAreaToWebView(
                webView = webView,
                topDp = safeArea.top,
                bottomDp = safeArea.bottom,
                leftDp = safeArea.left,
                rightDp = safeArea.right
            )
            insets
        }

        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // Routing: oki-asset URLs go to the custom handler, the virtual https host goes to
                // the asset loader, and everything else takes the default path. Account and
                // profile are read from the bridge on each request rather than captured.
                val uri = request?.url ?: return null
                if (uri.scheme == "oki-asset") {
                    return handleOkiAssetScheme(appContext, assetCache, bridgeRef.accountId, bridgeRef.profileId, uri)
                }
                if (uri.scheme == "https" && uri.host == "appassets.oki.local") {
                    return assetLoader.shouldInterceptRequest(uri)
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: android.graphics.Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                view?.evaluateJavascript(bootstrap, null)
            }

            // Both this callback and onPageFinished call markFirstFrameReady, so a stored observer
            // can run more than once per load.
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                markFirstFrameReady(key)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                markFirstFrameReady(key)
                // The safe area is sent again after load, computed with null insets.
                val gameBridgeView = view ?: return
                val safeArea = resolveAndroidWebSafeAreaDp(
                    context = gameBridgeView.context,
                    view = gameBridgeView,
                    insets = null,
                    usesExternalSafeAreaBridge = true
                )
                dispatchSafeAreaToWebView(
                    webView = gameBridgeView,
                    topDp = safeArea.top,
                    bottomDp = safeArea.bottom,
                    leftDp = safeArea.left,
                    rightDp = safeArea.right
                )
                val theme = if (isDark) "dark" else "light"
                val fallbackBg = if (isDark) "#0E0C0A" else "#FAF5EE"
                // Here packageId is master_hall, so the backdrop branch is taken. The root
                // background gets the fallback colour unless the page marks okiBackdrop as native.
                val backdropScript = if (masterHallItem.packageId.contains(".game.")) {
                    ""
                } else {
                    "if (document.documentElement) document.documentElement.style.backgroundColor = " +
                        "(document.documentElement.dataset && document.documentElement.dataset.okiBackdrop === 'native') " +
                        "? '' : '$fallbackBg'; "
                }
                // The theme is applied only when it differs from the page's current
                // data-oki-theme, which avoids a redundant __OKI_SET_THEME__ call.
                val script = "window.__OKI_APPLY_HOST_CONTAINER_FIX__ && window.__OKI_APPLY_HOST_CONTAINER_FIX__(); " +
                    backdropScript +
                    "if (document.documentElement && document.documentElement.dataset.okiTheme !== '$theme') { " +
                    "document.documentElement.dataset.okiTheme = '$theme'; " +
                    "window.__OKI_SET_THEME__ && window.__OKI_SET_THEME__('$theme'); " +
                    "}"
                gameBridgeView.evaluateJavascript(script, null)
            }

            // After a render process crash, the crash is counted and the entry is released with no
            // acknowledgement wait. Returning true reports the crash as handled, so the app
            // process is not killed.
            override fun onRenderProcessGone(
                view: WebView?,
                detail: android.webkit.RenderProcessGoneDetail?
            ): Boolean {
                recordCrash()
                releaseEntry(key, 0L)
                return true
            }
        }

        // 按屏幕尺寸预先测量并布局，未挂载时也能渲染
        val displayMetrics = context.resources.displayMetrics
        // Measures and lays out to the full screen so the detached view can render. This is
        // skipped when the display metrics report zero size.
        if (displayMetrics.widthPixels > 0 && displayMetrics.heightPixels > 0) {
            webView.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, android.view.View.MeasureSpec.EXACTLY)
            )
            webView.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        }

        // Registered hidden, so the entry is eligible for idle and cap eviction. Registration
        // comes before loadUrl so page callbacks find the entry when they call
        // markFirstFrameReady.
        register(
            key = key,
            isMasterHall = true,
            webView = webView,
            bridge = bridgeRef,
            isVisible = false,
            onReclaim = { bridgeRef.destroy() }
        )
        webView.loadUrl(launchURL)
    }

    /**
     * Detaches the pooled view from any current parent so the caller can attach it, and marks the
     * entry visible. The bridge is null if none was retained.
     */
    fun obtainRetainedMasterHall(key: String): Pair<WebView, AndroidWorldWebBridge?>? =
        synchronized(lock) {
            val entry = entries[key] ?: return@synchronized null
            if (!entry.isMasterHall) return@synchronized null
            val webView = entry.retainedWebView ?: entry.webViewRef.get() ?: return@synchronized null
            (webView.parent as? ViewGroup)?.removeView(webView)
            entry.isVisible = true
            entry.lastVisibleAtMs = System.currentTimeMillis()
            Pair(webView, entry.retainedBridge)
        }

    /**
     * Returns a shown master hall to the pool: hidden, observer cleared, contexts reset, and view
     * detached. The entry and its strong references stay.
     */
    fun detachMasterHallToPool(key: String) {
        val webView: WebView?
        val bridge: AndroidWorldWebBridge?
        synchronized(lock) {
            val entry = entries[key] ?: return
            if (!entry.isMasterHall) return
            entry.isVisible = false
            // Cleared so a later first-frame event does not reach the screen that just let go of
            // the view.
            entry.onFirstFrameReady = null
            entry.lastVisibleAtMs = System.currentTimeMillis()
            webView = entry.retainedWebView ?: entry.webViewRef.get()
            bridge = entry.retainedBridge
        }
        bridge?.let { it.context = it.context.applicationContext }
        webView?.let { view ->
            val applyPoolMutation = Runnable {
                runCatching {
                    (view.context as? MutableContextWrapper)?.setBaseContext(view.context.applicationContext)
                    (view.parent as? ViewGroup)?.removeView(view)
                }
            }
            if (mainHandler != null && Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post(applyPoolMutation)
            } else {
                applyPoolMutation.run()
            }
        }
    }

    /**
     * Hiding a master hall starts the idle reclaim timer if none is pending.
     */
    fun markVisibility(key: String, isVisible: Boolean) {
        synchronized(lock) {
            val entry = entries[key] ?: return
            entry.isVisible = isVisible
            entry.lastVisibleAtMs = System.currentTimeMillis()
            if (!isVisible && entry.isMasterHall) {
                scheduleIdleReclaimLocked()
            }
        }
    }

    /**
     * 为语音通话立即回收主 Hall WebView：开启通话混音，并在最多 250ms 的
     * `before_destroy` 确认窗口之后销毁所有 `isMasterHall=true` 的条目。
     */
    fun reclaimMasterHallImmediatelyForVoiceCall() {
        // Voice call mixing is switched on before the master halls are released.
        AndroidWebContainerAudioPlayer.shared.setVoiceCallMixing(true)
        val snapshot = synchronized(lock) {
            entries.values.filter { it.isMasterHall }
        }
        // Each release waits up to 250 ms on its own thread, so several master halls wait at the
        // same time rather than one after another.
        snapshot.forEach { releaseEntry(it.key, BEFORE_DESTROY_ACK_TIMEOUT_MS) }
    }

    /**
     * 清空注册表、销毁保留的 WebView、清除内存 KV 缓存，
     * 并在提供 context 时把账号环境重置为 `normal`。
     */
    fun evictAllKeepAliveAndResetEnvironment(context: Context? = null) {
        // Keys are copied first because releaseEntry removes from entries.
        val keys = synchronized(lock) { entries.keys.toList() }
        keys.forEach { releaseEntry(it, 0L) }
        AndroidWebLocalCollectionStore.clearMemoryKVCache()
        AndroidWorldEventBus.pendingLittleWorldReturnSubPackage = null
        context?.let { ctx ->
            runCatching {
                val roots = AndroidWebAssetCache.getInstance(ctx)
                // Failures while resetting the environment are swallowed.
                applyAccountEnvironment(roots, "normal", null)
            }
        }
    }

    /**
     * 删除角色后释放所有主 Hall 条目，以及 key 中包含该 profileId 的条目。
     */
    fun evictForDeletedProfile(profileId: String) {
        val normalized = profileId.trim()
        // A blank profile id releases nothing, not even master halls.
        if (normalized.isEmpty()) return
        val keys = synchronized(lock) {
            // For profile p1 this matches x:p1 and x:p1:y but not x:p10. Master halls are released
            // regardless of profile.
            entries.values
                .filter { it.isMasterHall || it.key.endsWith(":$normalized") || it.key.contains(":$normalized:") }
                .map { it.key }
        }
        keys.forEach { releaseEntry(it, 0L) }
    }

    /**
     * 在切换活动 OKI 上下文之后，就地更新任何保留的 Master Hall WebView。
     */
    @Throws(JSONException::class)
    fun syncMasterHallForProfileSwitch(accountId: String, profileId: String, okiName: String) {
        // Blank inputs fall back to anon, default and 小奥 before they are sent to the page.
        val normalizedAccountId = accountId.trim().ifEmpty { "anon" }
        val normalizedProfileId = profileId.trim().ifEmpty { "default" }
        val normalizedOkiName = okiName.trim().ifEmpty { "小奥" }
        val entrySnapshot = synchronized(lock) {
            entries.values
                .filter { it.isMasterHall }
                .mapNotNull { it.webViewRef.get() }
        }
        if (entrySnapshot.isEmpty()) return

        // JSONObject escapes the values, so the text can be embedded directly as a JavaScript
        // object literal below.
        val refreshScript = JSONObject()
            .put("type", "update")
            .put("reason", "profile")
            .put("accountId", normalizedAccountId)
            .put("profileId", normalizedProfileId)
            .put("okiName", normalizedOkiName)
            .toString()

        val apply = {
            entrySnapshot.forEach { webView ->
                runCatching {
                    // 合并进容器上下文，并通知宿主状态同步与生命周期分发
                    val script = "(function(){var next=$refreshScript;if(window.__OKI_CONTAINER_CONTEXT__&&typeof window.__OKI_CONTAINER_CONTEXT__==='object'){Object.assign(window.__OKI_CONTAINER_CONTEXT__,next);}if(typeof window.__OKI_SYNC_HOST_STATE__==='function'){window.__OKI_SYNC_HOST_STATE__(next);}if(typeof window.__OKI_LIFECYCLE_DISPATCH__==='function'){window.__OKI_LIFECYCLE_DISPATCH__(next);}})();"
                    webView.evaluateJavascript(script, null)
                }
            }
        }

        // evaluateJavascript runs on the main thread; posted when called from elsewhere.
        if (mainHandler != null && Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(apply)
        } else {
            apply()
        }
    }

    /**
     * Releases a waiting destroy early. The latch is removed, so repeat or unknown
     * acknowledgements do nothing.
     */
    fun acknowledgeDestroy(instanceKey: String) {
        pendingDestroyAcks.remove(instanceKey)?.countDown()
    }

    /**
     * The default wait gives the page up to 250 ms to acknowledge before_destroy.
     */
    fun unregister(key: String, waitBeforeDestroyMs: Long = BEFORE_DESTROY_ACK_TIMEOUT_MS) {
        releaseEntry(key, waitBeforeDestroyMs)
    }

    fun recordCrash() {
        crashCount += 1
    }

    fun trackedKeys(): List<String> = synchronized(lock) { entries.keys.toList() }

    // ── Internals ─────────────────────────────────────────────────────────────

    private fun enforceMaxLiveInstancesLocked() {
        // Evicts the least recently visible hidden non-master entry first, then any hidden entry.
        // If every entry is visible, it returns and leaves the count over the cap. For example,
        // with a hidden master hall A, a hidden page B and a new visible C, B goes.
        while (entries.size > MAXIMUM_LIVE_WEBVIEW_COUNT) {
            val evictable = entries.values
                .filter { !it.isVisible && !it.isMasterHall }
                .minByOrNull { it.lastVisibleAtMs }
                ?: entries.values.filter { !it.isVisible }.minByOrNull { it.lastVisibleAtMs }
                ?: return
            entries.remove(evictable.key)
            // Evicted with no wait. Removing the entry drops any strong master hall reference,
            // leaving only the weak one.
            val webView = evictable.webViewRef.get()
            dispatchDestroyOnMainThread(evictable.key, webView, evictable.onReclaim, 0L)
        }
    }

    private fun scheduleIdleReclaimLocked() {
        if (reclaimScheduled) return
        reclaimScheduled = true
        val handler = mainHandler ?: return
        handler.postDelayed({
            val snapshot = synchronized(lock) {
                // The flag is reset before the reschedule check so the call below can post a new
                // timer.
                reclaimScheduled = false
                val now = System.currentTimeMillis()
                val candidates = entries.values
                    .filter { it.isMasterHall && !it.isVisible && now - it.lastVisibleAtMs >= MASTER_HALL_IDLE_RECLAIM_MS }
                    .map { it.key }
                val needsReschedule = entries.values.any { it.isMasterHall && !it.isVisible }
                // Reschedules while any master hall stays hidden, even one not yet due.
                if (needsReschedule) scheduleIdleReclaimLocked()
                candidates
            }
            // Releases happen outside the lock.
            snapshot.forEach { releaseEntry(it, BEFORE_DESTROY_ACK_TIMEOUT_MS) }
        }, MASTER_HALL_IDLE_RECLAIM_MS)
    }

    private fun releaseEntry(key: String, waitBeforeDestroyMs: Long) {
        val entry = synchronized(lock) {
            // Removal and the count update are atomic; a second release of the same key finds
            // nothing and returns.
            val removed = entries.remove(key)
            liveCountForTesting = entries.size
            removed
        } ?: return
        val webView = entry.retainedWebView ?: entry.webViewRef.get()
        entry.onFirstFrameReady = null
        // The bridge and view contexts are reset to the application context so the destroyed pair
        // does not keep an activity.
        entry.retainedBridge?.let { it.context = it.context.applicationContext }
        webView?.context
            ?.let { context -> context as? MutableContextWrapper }
            ?.let { wrapper -> wrapper.setBaseContext(webView.context.applicationContext) }
        // Strong references are dropped before destruction.
        entry.retainedWebView = null
        entry.retainedBridge = null
        dispatchDestroyOnMainThread(entry.key, webView, entry.onReclaim, waitBeforeDestroyMs)
    }

    private fun dispatchDestroyOnMainThread(
        key: String,
        webView: WebView?,
        onReclaim: (() -> Unit)?,
        waitBeforeDestroyMs: Long
    ) {
        val destroyAction = {
            if (webView == null) {
                // With no view left, only the reclaim callback runs.
                onReclaim?.invoke()
            } else {
            val latch = CountDownLatch(1)
            // The latch is registered before before_destroy is sent, so an acknowledgement from
            // the page can find it.
            pendingDestroyAcks[key] = latch
            runCatching {
                webView.evaluateJavascript(
                    "window.__OKI_LIFECYCLE_DISPATCH__ && window.__OKI_LIFECYCLE_DISPATCH__({type:'before_destroy',reason:'before_destroy'});",
                    null
                )
            }
            // Detaches, stops and destroys the view; onReclaim runs even if those calls throw.
            fun destroyNow() {
                runCatching {
                    (webView.parent as? ViewGroup)?.removeView(webView)
                    webView.stopLoading()
                    webView.destroy()
                }
                onReclaim?.invoke()
            }
            if (waitBeforeDestroyMs > 0L) {
                // The wait runs on a separate thread so the main thread stays free for up to
                // waitBeforeDestroyMs. Destruction is then posted back to the main thread.
                Thread {
                    runCatching { latch.await(waitBeforeDestroyMs, TimeUnit.MILLISECONDS) }
                    pendingDestroyAcks.remove(key)
                    val runDestroyNow = Runnable { destroyNow() }
                    mainHandler?.post(runDestroyNow) ?: runDestroyNow.run()
                }.start()
            } else {
                // With a zero wait, before_destroy is still sent but destruction follows at once.
                pendingDestroyAcks.remove(key)
                destroyNow()
            }
            }
        }
        // The whole action, including evaluateJavascript, runs on the main thread.
        if (mainHandler != null && Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { destroyAction() }
        } else {
            destroyAction()
        }
    }
}
