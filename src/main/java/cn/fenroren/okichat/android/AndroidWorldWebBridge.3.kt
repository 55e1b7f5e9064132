package cn.fenroren.okichat.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import android.widget.Toast
import java.io.File
import java.net.URI
import java.util.Locale
import okhttp3.Request
import org.json.JSONObject

class AndroidWorldWebBridge(
    private val webView: WebView,
    private val defaultPackageId: String,
    private val cache: AndroidWebAssetCache,
) {
    private var tts: TextToSpeech? = null

    @Volatile
    private var context: Context = webView.context

    @Volatile
    private var accountId: String? = null

    @Volatile
    private var profileId: String? = null

    @Volatile
    private var onOpenPackage: (AndroidWebSubPackageLaunchItem) -> Unit = {}

    @Volatile
    private var onCloseContainer: () -> Unit = {}

    @Volatile
    private var onReady: (() -> Unit)? = null

    private fun invokeCallback(callback: (String, String) -> Unit, first: String, second: String) {
        callback(first, second)
    }

    private fun invokeCallback(callback: (String) -> Unit, value: String) {
        callback(value)
    }

    // Hands the callback a completion listener whose result is ignored.
    private fun invokeWithIgnoredResult(callback: ((Boolean) -> Unit) -> Unit) {
        callback { }
    }

    private fun openExternalUri(requestId: String, uri: Uri) {
        // Any failure to start the activity, such as no handler for the URI, becomes ok=false in a
        // normal reply instead of an error.
        val opened = runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrDefault(false)
        if (opened) {
            replySuccess(requestId, JSONObject().put("ok", true).put("opened", true))
        } else {
            replySuccess(requestId, JSONObject().put("ok", false).put("opened", false))
        }
    }

    private fun stopSpeaking() {
        runCatching { tts?.stop() }
    }

    private fun replyCurrentLocation(requestId: String) {
        replySuccess(requestId, resolveCurrentLocation())
    }

    private fun copyToClipboard(text: String) {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText("oki", text))
    }

    private fun shareContent(
        title: String,
        uri: Uri?,
        text: String,
    ) {
        runCatching {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                if (uri != null) {
                    type = "image/jpeg"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Lets the app chosen in the chooser read the shared image URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    type = "text/plain"
                }
                if (title.isNotEmpty()) putExtra(Intent.EXTRA_SUBJECT, title)
                if (text.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, text)
            }
            val chooser = Intent.createChooser(shareIntent, title.ifEmpty { "分享" })
            val activity = findActivityFromContext(context)
            // Outside an Activity, the chooser needs FLAG_ACTIVITY_NEW_TASK to start.
            if (activity != null) {
                activity.startActivity(chooser)
            } else {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)
            }
        }
    }

    private fun performHaptic(feedbackConstant: Int) {
        webView.performHapticFeedback(feedbackConstant)
    }

    private fun openPackage(item: AndroidWebSubPackageLaunchItem) {
        onOpenPackage(item)
    }

    private fun enableCapability(capability: String) {
        // Only announces the toggle; unlike setCapabilityEnabled, nothing is stored.
        AndroidWorldEventBus.emitCapabilityToggle(capability, true)
    }

    private fun dispatchNativeFeature(feature: String?, payload: String) {
        // Throws NullPointerException when feature is null, even when no handler is registered.
        AndroidWorldEventBus.nativeFeatureHandler?.invoke(feature!!, payload)
    }

    private fun setCapabilityEnabled(capability: String?, enabled: Boolean) {
        // Persists the flag before announcing it, so listeners that re-read the store see the new
        // value.
        AndroidLittleWorldCapabilityStore.setCapabilityEnabled(context, capability!!, profileId, enabled, accountId)
        AndroidWorldEventBus.emitCapabilityToggle(capability, enabled)
    }

    private fun openChatIntent(event: AndroidOpenChatIntentEvent) {
        AndroidWorldEventBus.openChatIntentHandler?.invoke(event)
        // The container closes even when no handler is registered.
        onCloseContainer()
    }

    private fun showVoiceCallBusyToast() {
        runCatching {
            Toast.makeText(context, "当前已在语音通话中，请先结束后再切换剧场", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startVoiceCallWithStage(event: AndroidStartVoiceCallWithStageEvent) {
        AndroidWorldEventBus.startVoiceCallHandler?.invoke(event)
        onCloseContainer()
    }

    private fun openComplianceFeedback() {
        AndroidWorldEventBus.complianceFeedbackHandler?.invoke()
    }

    private fun closeContainer() {
        onCloseContainer()
    }

    private fun notifyReady() {
        onReady?.invoke()
    }

    // Downloads each backdrop image once into the cache directory; failures are ignored per URL.
    private fun prefetchBackdrops(urls: List<String>) {
        val client = AndroidHttpClientFactory.newExternalRawClientBuilder().build()
        val directory = File(context.cacheDir, "theater_backdrops")
        directory.mkdirs()
        for (url in urls) {
            runCatching {
                // The file name comes from url.hashCode(), so an existing file counts as already
                // downloaded and is never fetched again.
                val target = File(directory, "${url.hashCode()}.img")
                if (target.isFile) return@runCatching
                // execute() blocks the calling thread for each URL in turn.
                client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                    if (response.isSuccessful) {
                        // An empty or failed response writes nothing, so a later call retries that
                        // URL.
                        response.body.bytes().takeIf { it.isNotEmpty() }?.let { target.writeBytes(it) }
                    }
                }
            }
        }
    }

    // Returns null when the container may call the URL, otherwise the reason it is refused.
    private fun validateContainerHttpPath(rawUrl: String, baseUrl: String): String? {
        val uri = runCatching { URI(rawUrl) }.getOrNull()
        val host = uri?.host?.lowercase(Locale.ROOT)
        val baseHost = runCatching { URI(baseUrl).host?.lowercase(Locale.ROOT) }.getOrNull()
        // A relative URL has no host and skips this check; loopback always passes, and if the base
        // URL yields no host, every other absolute host is refused.
        if (host != null && host !in setOf("127.0.0.1", "localhost") && host != baseHost) {
            return "disallowed_external_origin:$host"
        }
        // Falls back to the raw text before any query when the URL cannot be parsed or has a blank
        // path, so "v1/x?a=1" is checked as "/v1/x".
        var path = uri?.path?.takeIf { it.isNotBlank() } ?: rawUrl.substringBefore('?')
        if (!path.startsWith("/")) {
            path = "/$path"
        }
        val openPrefixes = listOf(
            "/v1/little-world/collections/",
            "/v1/little-world/proxy",
            "/v1/little-world/companion/react",
            "/v1/little-world/telemetry",
            "/v1/little-world/storefront",
        )
        // These prefixes need no scope; every other path must map to a scope below or be refused.
        if (openPrefixes.any { path.startsWith(it) }) {
            return null
        }
        // Express and Mijia paths match by prefix, while the AI and dialect paths must match
        // exactly.
        val scope = when {
            path.startsWith("/v1/little-world/express-bind/") -> "express:bind"
            path.startsWith("/v1/little-world/mijia/") -> "mijia:iot"
            path == "/v1/little-world/container/ai-complete" -> "ai:complete"
            path == "/v1/little-world/dialect/synthesize" || path == "/v1/little-world/tts/dialect" -> "dialect:tts"
            else -> null
        } ?: return "disallowed_backend_path:$path"
        // The scope must have been granted to the default package, not just to any package in the
        // cache.
        if (scope !in cache.resolvedBackendScopes(defaultPackageId)) {
            return "backend_scope_denied:$scope"
        }
        return null
    }

    private companion object
}
