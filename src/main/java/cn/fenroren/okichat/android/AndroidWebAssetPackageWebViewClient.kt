/*
 * A WebViewClient for a packaged web asset page. It serves custom-scheme and local-host requests
 * from app storage and injects a bootstrap script when each page starts. When a page finishes, it
 * reports first-frame readiness and pushes safe-area insets and the theme into the page. A crashed
 * render process is recorded with the shared instance governor and flagged through isCrashed.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.core.view.ViewCompat
import androidx.webkit.WebViewAssetLoader

class AndroidWebAssetPackageWebViewClient(
    private val context: Context,
    private val cache: AndroidWebAssetCache,
    private val accountId: String,
    private val profileId: String,
    private val assetLoader: WebViewAssetLoader,
    private val bootstrapScript: String,
    private val isMasterHall: Boolean,
    private val instanceKey: String,
    private val isFirstFrameReady: MutableState<Boolean>,
    private val safeAreaContext: Context,
    private val includeTopSafeArea: Boolean,
    private val isDark: Boolean,
    private val isGamePackage: Boolean,
    private val isCrashed: MutableState<Boolean>
) : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // A request with no request object or no URL returns null, so the WebView loads it
        // normally.
        val uri = request?.url ?: return null
        return when {
            // oki-asset URIs are resolved from the cache for this account and profile.
            uri.scheme == "oki-asset" -> {
                handleOkiAssetScheme(
                    context = context,
                    cache = cache,
                    accountId = accountId,
                    profileId = profileId,
                    uri = uri
                )
            }
            // Only https requests to the appassets.oki.local host go to the asset loader. Every
            // other URL takes the default WebViewClient path.
            uri.scheme == "https" && uri.host == "appassets.oki.local" -> {
                assetLoader.shouldInterceptRequest(uri)
            }
            else -> super.shouldInterceptRequest(view, request)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Clears the deduplicator for this view, so the next safe-area dispatch is not skipped as
        // a repeat of one sent to the previous page.
        view?.let(safeAreaDispatchDeduplicator::clear)
        view?.evaluateJavascript(bootstrapScript, null)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        // A master hall instance skips this early signal and is marked ready only in
        // onPageFinished. Other instances are marked at the first visible commit and again at
        // finish.
        if (!isMasterHall) {
            AndroidWebViewInstanceGovernor.shared.markFirstFrameReady(instanceKey)
            isFirstFrameReady.value = true
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        AndroidWebViewInstanceGovernor.shared.markFirstFrameReady(instanceKey)
        isFirstFrameReady.value = true
        view?.let { webView ->
            ViewCompat.requestApplyInsets(webView)
            // Insets are requested first, then resolved to dp, with the top inset included only
            // when includeTopSafeArea is set.
            val dp = resolveAndroidWebSafeAreaDp(safeAreaContext, webView, null, includeTopSafeArea)
            dispatchSafeAreaToWebView(webView, dp.top, dp.bottom, dp.left, dp.right)
            val safeTheme = if (isDark) "dark" else "light"
            val backdrop = if (isDark) "#0E0C0A" else "#FAF5EE"
            // Game packages keep their own background. Other pages get the backdrop colour unless
            // the root element sets data-oki-backdrop to native. The theme is written, and the
            // page hook called, only when it differs from the current one.
            webView.evaluateJavascript(
                "window.__OKI_APPLY_HOST_CONTAINER_FIX__ && window.__OKI_APPLY_HOST_CONTAINER_FIX__(); " +
                    "${if (isGamePackage) "" else "if (document.documentElement) document.documentElement.style.backgroundColor = (document.documentElement.dataset && document.documentElement.dataset.okiBackdrop === 'native') ? '' : '$backdrop'; "}" +
                    "if (document.documentElement && document.documentElement.dataset.okiTheme !== '$safeTheme') { document.documentElement.dataset.okiTheme = '$safeTheme'; window.__OKI_SET_THEME__ && window.__OKI_SET_THEME__('$safeTheme'); }",
                null
            )
        }
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        AndroidWebViewInstanceGovernor.shared.recordCrash()
        isCrashed.value = true
        // Returning true tells the WebView the render-process loss was handled, so the app process
        // is not terminated.
        return true
    }
}
