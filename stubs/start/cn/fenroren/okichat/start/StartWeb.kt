// Part of the start harness (not the app): stands where the web engine would, which does not run
// under Robolectric, for the app's WebViews: finds them in a window and asks a view's client for a
// URL, as the engine does for each page and file it loads.
package cn.fenroren.okichat.start

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

object StartWeb {
    /** Every WebView under [view], in the order they were attached. */
    fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** What [view]'s client answers for [url]; null lets the engine load it itself. */
    fun fetch(view: WebView, url: String): WebResourceResponse? = shadowOf(view).webViewClient.shouldInterceptRequest(view, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = url == view.url
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
}
