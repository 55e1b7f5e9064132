/*
 * Handles an in-app OAuth authorize page. It sets the shared pageLoading flag while a page loads,
 * tries to press the authorize control once a page finishes, and catches the redirect that carries
 * an authorization code. With onAuthResult set, a matched code goes to finishResult; otherwise it
 * goes to the store's code exchange, which dismisses the view on success.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class AndroidMijiaOAuthWebViewClient(
    private val pageLoading: MutableState<Boolean>,
    private val authorizeUrl: String,
    private val onAuthResult: ((Boolean, String?, Boolean) -> Unit)?,
    private val store: AndroidMijiaSmartHomeStore,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val settled: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        pageLoading.value = true
        handleUrlIfCallback(url)
    }

    /**
     * Returning true stops the WebView from loading a recognized callback URL; any other URL loads
     * normally.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        handleUrlIfCallback(request?.url?.toString())

    override fun onPageFinished(view: WebView?, url: String?) {
        pageLoading.value = false
        // Auto-click the authorize button when the page shows no password field.
        view?.evaluateJavascript(
            "(function(){var btn=document.querySelector('input[type=\"submit\"],button[type=\"submit\"],.btn-primary,#authorize-btn,.oauth-btn');if(btn&&!document.querySelector('input[type=\"password\"]')){btn.click();}})();",
            null
        )
    }

    private fun handleUrlIfCallback(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // Only the authorize request's redirect URI, carrying the state that request sent, is its OAuth callback
        val sent = Uri.parse(authorizeUrl)
        val target = Uri.parse(sent.getQueryParameter("redirect_uri") ?: AndroidMijiaSmartHomeStore.OAUTH_REDIRECT_URI)
        val callback = Uri.parse(url)
        // Only scheme and authority are compared, not the path. The state must equal the one sent,
        // so if authorizeUrl has no state, only a callback without a state passes.
        if (callback.scheme != target.scheme || callback.authority != target.authority || callback.getQueryParameter("state") != sent.getQueryParameter("state")) {
            return false
        }
        // runCatching turns a parse failure into a null code, which then counts as no callback.
        val code = runCatching {
            Uri.parse(url).getQueryParameter("code")
        }.getOrNull()
        if (!code.isNullOrBlank()) {
            val callback = onAuthResult
            if (callback != null) {
                finishResult(callback, onDismiss, settled, true, code, false)
            } else {
                store.exchangeOAuthCode(context, code, false) { ok, _ ->
                    if (ok) onDismiss()
                }
            }
            return true
        }
        return false
    }
}
