// Stand-in for androidx.webkit (Google's AndroidX, not served here): WebViewAssetLoader routes
// https://<domain>/<prefix>... requests to the path handlers the app adds; WebViewCompat and
// WebViewFeature answer for the platform WebView, which offers no document-start scripts.
package androidx.webkit

import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView

class WebViewAssetLoader private constructor(
    private val domain: String,
    private val handlers: List<Pair<String, PathHandler>>,
) {
    fun interface PathHandler {
        fun handle(path: String): WebResourceResponse?
    }

    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        if (url.scheme != "https" || url.authority != domain) return null
        val path = url.path ?: return null
        for ((prefix, handler) in handlers) {
            if (!path.startsWith(prefix)) continue
            return handler.handle(path.removePrefix(prefix))
        }
        return null
    }

    class Builder {
        private var domain = "appassets.androidplatform.net"
        private val handlers = ArrayList<Pair<String, PathHandler>>()

        fun setDomain(domain: String) = apply { this.domain = domain }
        /**
         * This accepts any prefix, unlike AndroidX, which rejects a path that does not start and
         * end with a slash.
         */
        fun addPathHandler(path: String, handler: PathHandler) = apply { handlers += path to handler }
        fun build() = WebViewAssetLoader(domain, handlers.toList())
    }
}

object WebViewFeature {
    const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT"

    /**
     * This always returns false here, whereas AndroidX asks the installed WebView provider.
     */
    @JvmStatic
    fun isFeatureSupported(feature: String): Boolean = false
}

object WebViewCompat {
    fun interface ScriptHandler {
        fun remove()
    }

    @JvmStatic
    fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>): ScriptHandler =
        throw UnsupportedOperationException("DOCUMENT_START_SCRIPT is not supported by this WebView")
}
