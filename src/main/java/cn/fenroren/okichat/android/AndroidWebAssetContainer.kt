/*
 * Hosts installed web packages in Compose-embedded WebViews and serves everything they load. A
 * WebViewAssetLoader maps the virtual asset host to package files, chat media and bundled audio. A
 * document-start script hands each page its container context and theme, and a bridge object is
 * exposed to page script. The hall screen shows a pooled master-hall view keyed by account and
 * profile, and opens other packages in a sheet dialog that a package can switch to another
 * package. Permission requests from the page, the WebView or the bridge go through activity-result
 * launchers, and their answers return to the page as `oki:permission-result` events.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.MutableContextWrapper
import android.content.pm.PackageManager
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLConnection
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The WebView every web package runs in. Its context is a [MutableContextWrapper], so a pooled
 * view can be moved between an Activity and the application context.
 */
class AndroidContainerWebView(context: Context) : WebView(context)

/** One launch of a package into the sheet container; a package may switch the sheet to another. */
data class AndroidMiniGameLaunchRequest(
    val packageId: String,
    val item: AndroidWebSubPackageLaunchItem,
)

/**
 * One deduplicator serves the whole process. Its shouldDispatch takes the WebView itself, so
 * repeats are tracked per view even though every view shares this instance.
 */
internal val safeAreaDispatchDeduplicator = AndroidSafeAreaDispatchDeduplicator()

/**
 * Name under which a freshly built bridge is added with addJavascriptInterface, so page script
 * reaches it as `window.OkiAndroidBridge`.
 */
private const val BRIDGE_NAME = "OkiAndroidBridge"
/**
 * Allows 1 to 160 letters, digits, dots, underscores or hyphens. Because a slash can never match,
 * an accepted id cannot add a directory level when it is used as a file name.
 */
private val CHAT_MEDIA_ASSET_ID = Regex("^[A-Za-z0-9._-]{1,160}$")

/** Unwraps context wrappers down to the Activity, or null when the context belongs to none. */
fun findActivityFromContext(context: Context?): Activity? {
    var current = context
    while (current != null) {
        if (current is Activity) return current
        // A MutableContextWrapper around a view is a ContextWrapper, so the loop can reach the
        // Activity through it. A context that is neither a wrapper nor an Activity, such as the
        // application context, ends the loop with null.
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}

/** Switches the asset cache to an account environment ("normal" or a developer sandbox). */
fun applyAccountEnvironment(cache: AndroidWebAssetCache, env: String, sandboxDeveloperId: String?) {
    // Only delegates, so callers can change the environment without holding other cache APIs.
    cache.applyEnvironment(env, sandboxDeveloperId)
}

/**
 * The system bar and cutout insets of [view] in dp. A page that takes its safe area from the
 * bridge gets all four; otherwise the host pads the top itself and top is 0.
 */
internal fun resolveAndroidWebSafeAreaDp(
    context: Context,
    view: View,
    insets: WindowInsetsCompat?,
    usesExternalSafeAreaBridge: Boolean,
): AndroidWebSafeAreaDp {
    // Insets handed in by a listener take precedence. Otherwise the view's root insets are used,
    // and if neither is available every side becomes 0.
    val platform = insets?.toWindowInsets() ?: view.rootWindowInsets
    // Asking for system bars and the display cutout together gives, for each side, the larger of
    // the two, so a cutout deeper than the status bar still counts.
    val bars = platform?.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
    // A density of zero or less falls back to 1, so the division below yields raw pixels instead
    // of infinity.
    val density = context.resources.displayMetrics.density.takeIf { it > 0f } ?: 1f
    // Example: a 96 px status bar at density 3.0 becomes a top of 32 dp when the bridge flag is
    // true, and 0 when it is false. The other sides are always converted.
    return AndroidWebSafeAreaDp(
        top = if (usesExternalSafeAreaBridge) (bars?.top ?: 0) / density else 0f,
        bottom = (bars?.bottom ?: 0) / density,
        left = (bars?.left ?: 0) / density,
        right = (bars?.right ?: 0) / density,
    )
}

/**
 * Hands the safe area to the page as CSS variables and an `oki:safe-area` event; the same values
 * are sent to one view only once until its next page start.
 */
internal fun dispatchSafeAreaToWebView(webView: WebView, topDp: Float, bottomDp: Float, leftDp: Float, rightDp: Float) {
    // Values are rounded before the duplicate check, so float jitter such as 31.6 and 32.4 both
    // becomes 32 and causes no second dispatch.
    val top = topDp.roundToInt()
    val bottom = bottomDp.roundToInt()
    val left = leftDp.roundToInt()
    val right = rightDp.roundToInt()
    // Returns early when this view already received exactly these four numbers since its last page
    // start.
    if (!safeAreaDispatchDeduplicator.shouldDispatch(webView, top, bottom, left, right)) return
    // The four values are plain integers, so this JSON can be pasted straight into the script
    // below as an object literal.
    val detail = JSONObject().put("top", top).put("bottom", bottom).put("left", left).put("right", right)
    // CSS variables are set only when a root element exists, but the event always fires. The
    // script's result is ignored, which is why the callback is null.
    webView.evaluateJavascript(
        "(function(){var s=document.documentElement&&document.documentElement.style;" +
            "if(s){s.setProperty('--oki-safe-area-top','${top}px');s.setProperty('--oki-safe-area-bottom','${bottom}px');" +
            "s.setProperty('--oki-safe-area-left','${left}px');s.setProperty('--oki-safe-area-right','${right}px');}" +
            "window.dispatchEvent(new CustomEvent('oki:safe-area',{detail:$detail}));})();",
        null,
    )
}

/** The context a package page reads as `window.__OKI_CONTAINER_CONTEXT__`. */
internal fun buildContainerContextJson(
    context: Context,
    assetCache: AndroidWebAssetCache,
    launchItem: AndroidWebSubPackageLaunchItem,
    accountId: String,
    profileId: String,
    conversationId: String,
    messageId: String,
    isDark: Boolean,
    okiName: String,
    isPrewarm: Boolean,
    hostDecorView: View?,
): String {
    // With a decor view, the safe area includes the top inset and is read from the decor view's
    // own root insets. Without one, the safeArea key is left out entirely.
    val safeArea = hostDecorView?.let { resolveAndroidWebSafeAreaDp(context, it, null, true) }
    // Null or absent values become JSON null or are left out, never empty strings. The backend
    // scopes are sorted so their order is stable between launches.
    return JSONObject()
        .put("schemaVersion", 1)
        .put("platform", "android")
        .put("clientBuild", AndroidWebAssetCache.CLIENT_BUILD)
        .put("packageId", launchItem.packageId)
        .put("packageHost", launchItem.packageHost)
        .put("itemId", launchItem.itemId)
        .put("title", launchItem.title)
        .put("route", launchItem.route)
        .put("accountId", accountId)
        .put("profileId", profileId)
        .put("conversationId", conversationId)
        .put("messageId", messageId)
        .put("theme", if (isDark) "dark" else "light")
        .put("okiName", okiName)
        .put("isPrewarm", isPrewarm)
        .put("inVoiceCallSheet", launchItem.inVoiceCallSheet)
        .put("initialQuery", launchItem.initialQuery ?: JSONObject.NULL)
        .put("initialData", JSONObject(launchItem.initialData))
        .put("backendScopes", JSONArray(assetCache.resolvedBackendScopes(launchItem.packageId).sorted()))
        .put("executionEnv", assetCache.executionEnv)
        .put("apiBaseUrl", AndroidWebAssetCache.defaultAPIBaseUrl(context))
        .apply {
            // A page must allow for a missing safeArea key and rely on the `oki:safe-area` event
            // instead.
            if (safeArea != null) {
                put("safeArea", JSONObject().put("top", safeArea.top).put("bottom", safeArea.bottom).put("left", safeArea.left).put("right", safeArea.right))
            }
        }
        .toString()
}

/**
 * Runs before the page's own scripts (and again on each page start, so it must be idempotent):
 * merges the container context, sets the theme, and for game packages installs the native game
 * transport.
 */
internal fun buildDocumentStartScript(item: AndroidWebSubPackageLaunchItem, containerJson: String, isDark: Boolean): String {
    val theme = if (isDark) "dark" else "light"
    // Object.assign merges into any object already on window, so keys set by an earlier run
    // survive unless overwritten. containerJson is pasted in as a JS object literal, and the theme
    // becomes the root's data-oki-theme attribute.
    val base = "(function(){window.__OKI_CONTAINER_CONTEXT__=Object.assign(window.__OKI_CONTAINER_CONTEXT__||{},$containerJson);" +
        "if(document.documentElement){document.documentElement.dataset.okiTheme='$theme';}})();"
    // A package counts as a game when its id contains ".game.". For example, "x.game.y" matches
    // but "game.y" does not. The sheet and the WebView client apply the same test.
    return if (item.packageId.contains(".game.")) {
        base + "\n" + AndroidGameBridgeCoordinator.shared.buildTransportBootstrapScript(item.packageId)
    } else {
        base
    }
}

/**
 * Looks only at the text after the last dot, compared in lower case. "Index.HTML" maps to
 * text/html, and a name without a dot or with an unlisted extension maps to
 * application/octet-stream.
 */
private fun mimeTypeForPath(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
    "html", "htm" -> "text/html"
    "js", "mjs" -> "text/javascript"
    "css" -> "text/css"
    "json" -> "application/json"
    "svg" -> "image/svg+xml"
    "png" -> "image/png"
    "jpg", "jpeg" -> "image/jpeg"
    "webp" -> "image/webp"
    "gif" -> "image/gif"
    "mp3" -> "audio/mpeg"
    "wav" -> "audio/wav"
    "wasm" -> "application/wasm"
    "woff2" -> "font/woff2"
    "glb" -> "model/gltf-binary"
    "txt" -> "text/plain"
    else -> "application/octet-stream"
}

/**
 * utf-8 is declared only for text, JSON and JavaScript types. By default the body is the reason
 * text, so an error response carries "not_found" or "path_outside_package". The headers ask the
 * WebView to revalidate and let pages on the asset origin read the response.
 */
private fun assetResponse(status: Int, reason: String, mimeType: String = "text/plain", bytes: ByteArray = reason.toByteArray()): WebResourceResponse =
    WebResourceResponse(
        mimeType,
        if (mimeType.startsWith("text/") || mimeType.endsWith("json") || mimeType.endsWith("javascript")) "utf-8" else null,
        status,
        reason,
        mapOf("Cache-Control" to "no-cache", "Access-Control-Allow-Origin" to "https://${AndroidWebAssetCache.ASSET_HOST}"),
        ByteArrayInputStream(bytes),
    )

/**
 * Serves `https://appassets.oki.local/<path>`: `oki-asset/...` goes to [handleOkiAssetScheme],
 * anything else is `<packageHost>/<file>` of an installed package. A path that leaves its package
 * is refused with 403, an unknown file gets 404.
 */
internal fun handleVirtualAssetPath(
    context: Context,
    cache: AndroidWebAssetCache,
    accountId: String,
    profileId: String,
    path: String,
): WebResourceResponse {
    // The loader passes the path after the registered "/" prefix. Leading slashes and any query
    // are removed, so "/pkg/app.js?v=2" becomes "pkg/app.js".
    val clean = path.trimStart('/').substringBefore('?')
    if (clean.startsWith("oki-asset/")) {
        return handleOkiAssetScheme(context, cache, accountId, profileId, Uri.parse("oki-asset://" + clean.removePrefix("oki-asset/")))
    }
    // For "pkg/js/app.js" the host is "pkg" and the file is "js/app.js". For a bare "pkg" the file
    // path is empty, because substringAfter returns the given default when no slash exists.
    val packageHost = clean.substringBefore('/')
    val filePath = clean.substringAfter('/', "")
    // The package host is always checked. The file path is checked only when present, and an empty
    // file path goes to packageFile unchecked.
    if (!AndroidWebAssetCache.isSafePackagePath(packageHost) || (filePath.isNotEmpty() && !AndroidWebAssetCache.isSafePackagePath(filePath))) {
        return assetResponse(403, "path_outside_package")
    }
    // A null result means 404. A found file is read fully into memory before it is returned.
    val file = cache.packageFile(packageHost, filePath) ?: return assetResponse(404, "not_found")
    return assetResponse(200, "OK", mimeTypeForPath(file.name), file.readBytes())
}

/**
 * Serves `oki-asset://chat-media/<conversationId>/<assetId>`, `oki-asset://media/<assetId>` from
 * the chat's media and `oki-asset://audio/<name>` from the app's bundled assets.
 */
internal fun handleOkiAssetScheme(
    context: Context,
    cache: AndroidWebAssetCache,
    accountId: String,
    profileId: String,
    uri: Uri,
): WebResourceResponse {
    val segments = uri.pathSegments.orEmpty()
    val bytes = when (uri.host) {
        "chat-media" -> if (segments.size >= 2) {
            resolveBinaryChatMedia(context, cache, accountId, profileId, segments[1], segments[0])
        } else {
            segments.firstOrNull()?.let { resolveBinaryChatMedia(context, cache, accountId, profileId, it, null) }
        }
        "media" -> segments.firstOrNull()?.let { resolveBinaryChatMedia(context, cache, accountId, profileId, it, null) }
        "audio" -> segments.joinToString("/").takeIf { AndroidWebAssetCache.isSafePackagePath(it) }?.let { name ->
            runCatching { context.assets.open(name).use { it.readBytes() } }.getOrNull()
        }
        else -> null
    } ?: return assetResponse(404, "not_found")
    // The type is sniffed from the bytes' magic numbers first. If sniffing returns null or throws,
    // the last segment's extension decides, so an id without an extension that cannot be sniffed
    // is served as application/octet-stream.
    val mimeType = runCatching { URLConnection.guessContentTypeFromStream(ByteArrayInputStream(bytes)) }.getOrNull()
        ?: mimeTypeForPath(segments.lastOrNull().orEmpty())
    return assetResponse(200, "OK", mimeType, bytes)
}

/**
 * The bytes of a chat medium: an image picked through the bridge, else an attachment of this
 * profile's chat history, read from its local file or downloaded from its remote URL.
 */
@Suppress("UNUSED_PARAMETER")
internal fun resolveBinaryChatMedia(
    context: Context,
    cache: AndroidWebAssetCache,
    accountId: String?,
    profileId: String?,
    assetId: String,
    conversationId: String?,
): ByteArray? {
    // Surrounding whitespace is dropped before the pattern check. An id that fails the check
    // returns null, which the callers answer with 404.
    val id = assetId.trim()
    if (!CHAT_MEDIA_ASSET_ID.matches(id)) return null
    // An image picked through the bridge is stored as "<id>.jpg" and takes precedence, so the chat
    // history is not read when such a file exists.
    File(File(context.filesDir, "oki_picked_media"), "$id.jpg").takeIf { it.isFile }?.let { return it.readBytes() }
    val account = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
    // The profile is needed only from here on, so picked images resolve even without a profile.
    val profile = profileId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A history that fails to load counts as empty. The first attachment with a matching id wins,
    // in the order the store returns messages.
    val attachment = runCatching { AndroidEncryptedChatStore(context, account, profile).load() }
        .getOrDefault(emptyList())
        .asSequence()
        .flatMap { it.attachments.asSequence() }
        .firstOrNull { it.assetId == id } ?: return null
    // The local copy is tried first. An exception or a null result falls through to the remote
    // download.
    runCatching { AndroidChatAttachmentFileStore(context, account, profile).readOwned(attachment.localPath) }.getOrNull()?.let { return it }
    // Only https URLs are fetched. A missing or non-https URL ends with null.
    val remoteUrl = attachment.remoteUrl?.takeIf { it.startsWith("https://") } ?: return null
    return runCatching {
        val request = Request.Builder().url(remoteUrl).get().apply {
            // Compares bare hosts only, ignoring scheme and port.
            val apiHost = Uri.parse(AndroidWebAssetCache.defaultAPIBaseUrl(context)).host
            // The device token goes only to the API host, never to a storage host.
            if (Uri.parse(remoteUrl).host == apiHost) {
                // The cached token is used while it is valid at the current time in seconds,
                // otherwise the renewal token. When neither exists, the request goes out with no
                // header.
                val persistence = AndroidDeviceAuthPersistence(context)
                (persistence.cachedToken(System.currentTimeMillis() / 1000.0) ?: persistence.renewalToken())
                    ?.let { header("x-oki-device-token", it) }
            }
        }.build()
        // The call blocks the calling thread. A non-2xx status yields null, and any exception
        // during the call is turned into null by the surrounding runCatching.
        AndroidHttpClientFactory.newExternalRawClientBuilder().build().newCall(request).execute().use { response ->
            if (response.isSuccessful) response.body.bytes() else null
        }
    }.getOrNull()
}

/**
 * The media the companion made in this profile's chat (generated images, music), newest first,
 * each with an `oki-asset` URL the page can load; [kind] keeps only "image" or "audio".
 */
internal fun listChatCreationsAsJson(context: Context, accountId: String?, profileId: String?, kind: String?): JSONArray {
    // Without a profile the result is an empty array, never null.
    val out = JSONArray()
    val account = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
    val profile = profileId?.trim()?.takeIf { it.isNotEmpty() } ?: return out
    // A failed load is treated as an empty history, which gives an empty array.
    val messages = runCatching { AndroidEncryptedChatStore(context, account, profile).load() }.getOrDefault(emptyList())
    // Messages are ordered newest first. Attachments within one message keep their stored order.
    messages.sortedByDescending { it.timestampEpochMillis }.forEach { message ->
        message.attachments
            .filter { it.aiGenerated == true || !it.pipeline.isNullOrBlank() || !it.jobId.isNullOrBlank() }
            .filter { kind == null || it.kind.wireValue == kind }
            .forEach { attachment ->
                out.put(
                    JSONObject()
                        .put("assetId", attachment.assetId)
                        .put("kind", attachment.kind.wireValue)
                        .put("mimeType", attachment.mimeType)
                        .put("title", attachment.title ?: JSONObject.NULL)
                        .put("pipeline", attachment.pipeline ?: JSONObject.NULL)
                        .put("url", "https://${AndroidWebAssetCache.ASSET_HOST}/oki-asset/media/${attachment.assetId}")
                        .put("messageId", message.id)
                        .put("createdAtMs", message.timestampEpochMillis),
                )
            }
    }
    return out
}

/**
 * A package page asks for a device permission. Microphone and location go to their launchers;
 * any other permission is asked on its own ("focus"), remembering which ids the mini game waits
 * for until the answer comes.
 */
@Suppress("UNUSED_PARAMETER")
fun handlePackageWebViewLauncherResult(
    scope: BoxScope,
    audioPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    miniGameFocusPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    miniGamePermissionRequesting: MutableState<Boolean>,
    geolocationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    miniGameFocusPermissionIds: MutableState<List<String>>,
    context: Context,
    permissionId: String,
    levelKey: String,
) {
    // Several aliases lead to the same launcher. Location asks for both fine and coarse access in
    // one request.
    when (permissionId) {
        "microphone", "audio", "record_audio" ->
            audioPermissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
        "location", "geolocation" ->
            geolocationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        else -> {
            // An unrecognised id returns here, before it is recorded, so the page gets no result
            // event for it.
            val permission = when (permissionId) {
                "camera" -> Manifest.permission.CAMERA
                "notification", "notifications" -> Manifest.permission.POST_NOTIFICATIONS
                else -> return
            }
            // A second request while one is pending only records the id.
            miniGameFocusPermissionIds.value = (miniGameFocusPermissionIds.value + permissionId).distinct()
            // The pending launcher's single answer is later reported for every id gathered in the
            // list.
            if (miniGamePermissionRequesting.value) return
            // When the permission is already held, the list is cleared and no dialog is launched.
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                miniGameFocusPermissionIds.value = emptyList()
                return
            }
            // The flag is set before launching, so a request that arrives before the answer is
            // only recorded.
            miniGamePermissionRequesting.value = true
            miniGameFocusPermissionLauncher.launch(permission)
        }
    }
}

/**
 * A package page in its own WebView with its bridge: the hall's pooled view from the governor,
 * or a fresh view for a sheet. Shows a loading mark until the first frame and a reload button
 * when the renderer is lost.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun AndroidWebAssetPackageWebView(
    item: AndroidWebSubPackageLaunchItem,
    instanceKey: String,
    accountId: String,
    profileId: String,
    conversationId: String,
    okiName: String,
    isMasterHall: Boolean,
    includeTopSafeArea: Boolean,
    onOpenPackage: (AndroidWebSubPackageLaunchItem) -> Unit,
    onCloseContainer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val isDark = LocalAndroidAccountIsDark.current
    // One cache instance per application context, shared with the asset loader and the bridge.
    val cache = remember(appContext) { AndroidWebAssetCache.getInstance(appContext) }
    // These holders are remembered per instanceKey, so a different key starts with fresh state.
    // Bumping loadGeneration rebuilds the view but keeps the holders.
    val webViewRef = remember(instanceKey) { mutableStateOf<WebView?>(null) }
    val bridgeRef = remember(instanceKey) { mutableStateOf<AndroidWorldWebBridge?>(null) }
    val isFirstFrameReady = remember(instanceKey) { mutableStateOf(false) }
    val isCrashed = remember(instanceKey) { mutableStateOf(false) }
    var loadGeneration by remember(instanceKey) { mutableIntStateOf(0) }
    // Holds the bridge's callback between an audio request and the launcher's answer.
    val pendingAudioGrant = remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    // A page's Mijia sign-in: the bridge's request id and the authorize URL the sheet opens.
    val mijiaOAuth = remember(instanceKey) { mutableStateOf<Pair<String, String>?>(null) }
    val audioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        pendingAudioGrant.value?.invoke(result.isNotEmpty() && result.values.all { it })
        pendingAudioGrant.value = null
    }
    val miniGamePermissionRequesting = remember { mutableStateOf(false) }
    val miniGameFocusPermissionIds = remember { mutableStateOf(emptyList<String>()) }
    // The flag is reset and the id list is copied and cleared before dispatching, so a request
    // that arrives during dispatch starts a new round. For example, camera asked twice while
    // pending reports ["camera"] once.
    val miniGameFocusPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        miniGamePermissionRequesting.value = false
        val ids = miniGameFocusPermissionIds.value
        miniGameFocusPermissionIds.value = emptyList()
        bridgeRef.value?.dispatchToWeb(
            "window.dispatchEvent(new CustomEvent('oki:permission-result',{detail:${JSONObject().put("permissionIds", JSONArray(ids)).put("granted", granted)}}));",
        )
    }
    // Location is reported as granted if either fine or coarse access was granted.
    val geolocationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        bridgeRef.value?.dispatchToWeb(
            "window.dispatchEvent(new CustomEvent('oki:permission-result',{detail:${JSONObject().put("permissionIds", JSONArray(listOf("location"))).put("granted", result.values.any { it })}}));",
        )
    }
    Box(modifier) {
        // Built within this Box scope and called below as (context, permissionId, origin label).
        val requestPermission = AndroidWebAssetPackageLaunchLambda(
            this,
            audioPermissionLauncher,
            miniGameFocusPermissionLauncher,
            miniGamePermissionRequesting,
            geolocationPermissionLauncher,
            miniGameFocusPermissionIds,
        )
        // The view is built once per instanceKey and loadGeneration, so bumping the generation
        // after a crash yields a new view.
        val webView = remember(instanceKey, loadGeneration) {
            val resolvedAccount = AndroidWebLocalCollectionStore.resolvedAccountId(appContext, accountId)
            // For the hall, the governor prewarms a retained view if needed and then hands back
            // its view-and-bridge pair. A null pair falls through to a fresh view.
            val pooled = if (isMasterHall) {
                AndroidWebViewInstanceGovernor.shared.prewarmMasterHallIfNeeded(context, accountId, profileId, conversationId, okiName, isDark)
                AndroidWebViewInstanceGovernor.shared.obtainRetainedMasterHall(instanceKey)
            } else {
                null
            }
            // A fresh view is wrapped in a MutableContextWrapper so its base context can be
            // swapped later.
            val view = pooled?.first ?: AndroidContainerWebView(MutableContextWrapper(context)).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // The background is set before the page paints, dark or light according to isDark.
                setBackgroundColor(if (isDark) AndroidColor.parseColor("#0E0C0A") else AndroidColor.parseColor("#FAF5EE"))
                // Content can reach the page only through the asset loader, because file and
                // content access are off. textZoom 100 keeps the system font scale from resizing
                // pages.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.textZoom = 100
                overScrollMode = View.OVER_SCROLL_NEVER
            }
            (view.context as? MutableContextWrapper)?.setBaseContext(context)
            // A pooled bridge is reused as it is. A new bridge is attached before loadUrl below,
            // because an added interface is only visible to page script after the next load.
            val bridge = pooled?.second ?: AndroidWorldWebBridge(
                context = context,
                webView = view,
                instanceKey = instanceKey,
                defaultPackageId = item.packageId,
                cache = cache,
                accountId = resolvedAccount,
                profileId = profileId,
                conversationId = conversationId,
                callSessionId = "",
                inVoiceCallSheet = item.inVoiceCallSheet,
                okiName = okiName,
                sourceLaunchItem = item,
                onOpenPackage = onOpenPackage,
                onCloseContainer = onCloseContainer,
            ).also { view.addJavascriptInterface(it, BRIDGE_NAME) }
            // These are reassigned on every build, so a reused pooled bridge calls this
            // composition's callbacks and not those of an earlier screen.
            bridge.context = context
            bridge.onOpenPackage = onOpenPackage
            bridge.onCloseContainer = onCloseContainer
            // If the microphone is already held, the bridge gets its answer at once. Otherwise the
            // callback is parked until audioPermissionLauncher delivers a result.
            bridge.onRequestAudioPermission = { onGranted ->
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    onGranted(true)
                } else {
                    pendingAudioGrant.value = onGranted
                    requestPermission(context, "microphone", "bridge")
                }
            }
            bridge.onRequestNotificationPermission = { onGranted ->
                requestPermission(context, "notification", "bridge")
                onGranted(true)
            }
            // Setting this state shows the sign-in sheet below.
            bridge.onRequestMijiaOAuth = { requestId, authorizeUrl -> mijiaOAuth.value = requestId to authorizeUrl }
            // The context is captured at build time with an empty messageId and isPrewarm false.
            // Later changes such as theme reach the page only after a rebuild.
            val containerJson = buildContainerContextJson(
                context = context,
                assetCache = cache,
                launchItem = item,
                accountId = resolvedAccount,
                profileId = profileId,
                conversationId = conversationId,
                messageId = "",
                isDark = isDark,
                okiName = okiName,
                isPrewarm = false,
                hostDecorView = findActivityFromContext(context)?.window?.decorView,
            )
            // Every path under the asset host goes to handleVirtualAssetPath. The loader is given
            // the application context rather than the Activity.
            val assetLoader = WebViewAssetLoader.Builder()
                .setDomain(AndroidWebAssetCache.ASSET_HOST)
                .addPathHandler("/") { path -> handleVirtualAssetPath(appContext, cache, resolvedAccount, profileId, path) }
                .build()
            // The client receives the bootstrap script and the first-frame and crash holders that
            // drive the overlays below.
            view.webViewClient = AndroidWebAssetPackageWebViewClient(
                context = appContext,
                cache = cache,
                accountId = resolvedAccount,
                profileId = profileId,
                assetLoader = assetLoader,
                bootstrapScript = buildDocumentStartScript(item, containerJson, isDark),
                isMasterHall = isMasterHall,
                instanceKey = instanceKey,
                isFirstFrameReady = isFirstFrameReady,
                safeAreaContext = context,
                includeTopSafeArea = includeTopSafeArea,
                isDark = isDark,
                isGamePackage = item.packageId.contains(".game."),
                isCrashed = isCrashed,
            )
            view.webChromeClient = object : WebChromeClient() {
                // When audio is requested but the app lacks the microphone, the app permission is
                // asked for and this request is still denied, so the page has to ask again.
                override fun onPermissionRequest(request: PermissionRequest) {
                    // Only the microphone is granted to pages, and only once the app holds it.
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    ) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    } else {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources) requestPermission(context, "microphone", "webview")
                        request.deny()
                    }
                }

                // Only coarse access is checked. The answer is passed with retain false, so the
                // WebView prompts again on the next location request.
                override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    if (!granted) requestPermission(context, "location", origin)
                    callback.invoke(origin, granted, false)
                }
            }
            // The hall learns of its first frame from the governor. A sheet view is registered as
            // non-hall, and reclaiming it destroys its bridge.
            if (isMasterHall) {
                AndroidWebViewInstanceGovernor.shared.observeFirstFrameReady(instanceKey) { isFirstFrameReady.value = true }
            } else {
                AndroidWebViewInstanceGovernor.shared.register(instanceKey, false, view, bridge, onReclaim = { bridge.destroy() })
            }
            if (pooled == null) {
                view.loadUrl("https://${AndroidWebAssetCache.ASSET_HOST}/${item.packageHost}/${item.entryPath.trimStart('/')}")
            }
            // The launcher callbacks and the dispose effect read the view and bridge through these
            // holders.
            webViewRef.value = view
            bridgeRef.value = bridge
            view
        }
        // The factory hands back the remembered view rather than creating one.
        AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
        if (isCrashed.value) {
            // For the hall, the retained view is dropped from the governor first, so the rebuild
            // gets a fresh view instead of the crashed pooled one. Both flags are then reset and
            // the generation bumped.
            TextButton(
                onClick = {
                    if (isMasterHall) AndroidWebViewInstanceGovernor.shared.unregister(instanceKey, 0L)
                    isCrashed.value = false
                    isFirstFrameReady.value = false
                    loadGeneration += 1
                },
                modifier = Modifier.align(Alignment.Center),
                content = reloadButtonContent,
            )
        } else if (!isFirstFrameReady.value) {
            // Shown until the client or governor reports the first frame, and never together with
            // the reload button.
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center).size(28.dp),
                color = Color(0xFFFF9500),
                strokeWidth = 2.5.dp,
            )
        }
    }
    // The sheet stays up while a request is held. Its result is returned to the bridge with the
    // original request id, and dismissing clears the request.
    mijiaOAuth.value?.let { (requestId, authorizeUrl) ->
        AndroidMijiaOAuthSheet(
            authorizeUrl = authorizeUrl,
            onAuthResult = { ok, code, cancelled ->
                bridgeRef.value?.deliverMijiaOAuthResult(requestId, ok, code, cancelled, authorizeUrl = authorizeUrl)
            },
            onDismiss = { mijiaOAuth.value = null },
        )
    }
    // Keyed like the view's remember, so each rebuild disposes the previous view's resources.
    DisposableEffect(instanceKey, loadGeneration) {
        AndroidWebAssetPackageWebViewDisposeEffect(instanceKey, context, profileId, isMasterHall, webViewRef, bridgeRef)
    }
}

/**
 * The Little World hall: the pooled master hall page, the sheet a package opens from it, and the
 * session event stream that carries collection syncs and turn effects while the hall is shown.
 */
@Composable
fun AndroidWebAssetContainerHallScreen(
    accountId: String,
    profileId: String,
    profileConversationId: String,
    profileName: String,
    isActive: Boolean,
    initialPackage: AndroidWebSubPackageLaunchItem?,
    onConsumeInitialPackage: () -> Unit,
    onBack: () -> Unit,
    onOpenPackage: (AndroidWebSubPackageLaunchItem) -> Unit,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // The resolved account feeds both the hall key and the cache refresh below.
    val resolvedAccount = remember(accountId) { AndroidWebLocalCollectionStore.resolvedAccountId(appContext, accountId) }
    // For example "master_hall:master_hall:acc1:p1". Retention, visibility and first-frame
    // tracking all go through this exact key.
    val hallKey = "master_hall:master_hall:$resolvedAccount:$profileId"
    var sheetItem by remember { mutableStateOf<AndroidWebSubPackageLaunchItem?>(null) }
    // The item is resolved from the hall package id, then its packageId is replaced with
    // "master_hall", which never matches the game test.
    val hallItem = remember(resolvedAccount) {
        AndroidWebSubPackageLaunchItem.resolved(itemIdOrPackageId = AndroidWebAssetCache.HALL_PACKAGE_ID, displayTitle = "小小世界")
            .copy(packageId = "master_hall")
    }
    // Refreshes the cache on the IO dispatcher whenever the account changes. A failed token lookup
    // still refreshes, with a null token.
    LaunchedEffect(resolvedAccount) {
        withContext(Dispatchers.IO) {
            val token = runCatching {
                val persistence = AndroidDeviceAuthPersistence(appContext)
                persistence.cachedToken(System.currentTimeMillis() / 1000.0) ?: persistence.renewalToken()
            }.getOrNull()
            AndroidWebAssetCache.getInstance(appContext).refresh(token)
        }
    }
    // A package handed in from outside opens in the sheet once, then is consumed so it does not
    // reopen.
    LaunchedEffect(initialPackage) {
        if (initialPackage != null) {
            sheetItem = initialPackage
            onConsumeInitialPackage()
        }
    }
    // A hall hidden for long is reclaimed by the governor; showing the hub again builds a new one.
    var hallGeneration by remember { mutableIntStateOf(0) }
    LaunchedEffect(hallKey, isActive) {
        // Becoming active without a retained hall bumps the generation, so key() below recomposes
        // the hall web view with fresh state. Visibility is reported afterwards.
        if (isActive && !AndroidWebViewInstanceGovernor.shared.hasRetainedMasterHall(hallKey)) hallGeneration += 1
        AndroidWebViewInstanceGovernor.shared.markVisibility(hallKey, isActive)
    }
    val sessionEvents = remember { AndroidLittleWorldSessionEventsSubscriber() }
    // The subscription runs only while the hall is active and restarts when the conversation
    // changes.
    DisposableEffect(isActive, profileConversationId) {
        if (isActive) sessionEvents.startSubscribing(appContext, profileConversationId, null)
        onDispose { sessionEvents.stopSubscribing() }
    }
    // While the hall shows, a feedback request from a page closes the open sheet first.
    DisposableEffect(Unit) {
        // The previous handler is captured so it can be put back when the hall leaves composition.
        val previousHandler = AndroidWorldEventBus.complianceFeedbackHandler
        AndroidWorldEventBus.complianceFeedbackHandler = { sheetItem = null }
        HallScreenHandlerRestoreDisposeEffect(previousHandler)
    }
    Box(Modifier.fillMaxSize()) {
        // A change of generation discards all remembered state inside this key, not just the view.
        key(hallGeneration) {
            AndroidWebAssetPackageWebView(
                item = hallItem,
                instanceKey = hallKey,
                accountId = accountId,
                profileId = profileId,
                conversationId = profileConversationId,
                okiName = profileName,
                isMasterHall = true,
                includeTopSafeArea = true,
                onOpenPackage = { item ->
                    sheetItem = item
                    onOpenPackage(item)
                },
                onCloseContainer = onBack,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
    // The sheet asks for its requested id, which is the item id or, when that is blank, the
    // package id.
    sheetItem?.let { item ->
        AndroidWebAssetSlaveSheetDialog(
            item = item,
            requestedId = item.itemId.ifBlank { item.packageId },
            profileId = profileId,
            onDismiss = { sheetItem = null },
            accountId = accountId,
            conversationId = profileConversationId,
            okiName = profileName,
        )
    }
}

/**
 * A package opened over the hall, chat or call: a tall sheet with the package's title and a close
 * button. A package may switch the sheet to another package; a game gets the floating companion.
 */
@Composable
fun AndroidWebAssetSlaveSheetDialog(
    item: AndroidWebSubPackageLaunchItem,
    requestedId: String,
    profileId: String,
    onDismiss: () -> Unit,
    accountId: String = "",
    conversationId: String = "",
    okiName: String = "",
) {
    val context = LocalContext.current
    val isDark = LocalAndroidAccountIsDark.current
    // Keyed by the caller's item id. A switch from inside the sheet replaces the value, while a
    // new item from the caller starts over.
    val currentLaunch = remember(item.id) { mutableStateOf(AndroidMiniGameLaunchRequest(item.packageId, item)) }
    val launch = currentLaunch.value
    val isGame = launch.packageId.contains(".game.")
    // The coordinator's name is used first, then okiName, then a built-in default when both are
    // blank.
    val displayName = remember(profileId, okiName) {
        AndroidGameBridgeCoordinator.shared.resolveCharacterDisplayName(profileId = profileId, override = okiName, context = context, accountId = accountId)
            .ifBlank { okiName.ifBlank { "小奥" } }
    }
    // Takes the form "<canonical game id>:sheet:<requestedId or packageId>:<profileId>". The
    // observer, exit confirmation and status notices all use this same key.
    val gameInstanceKey = "${AndroidGameBridgeCoordinator.shared.canonicalGameId(launch.packageId)}:sheet:${requestedId.ifBlank { launch.packageId }}:$profileId"
    // Only a game whose launch item asks for the companion overlay gets state. Every other case
    // gets null, and no overlay is drawn.
    val overlayState = remember(gameInstanceKey, isGame) {
        if (isGame && launch.item.companionOverlay) {
            AndroidWebCompanionOverlayState(context, AndroidGameBridgeCoordinator.shared.canonicalGameId(launch.packageId), profileId, displayName)
        } else {
            null
        }
    }
    // Bridge events for this game key are forwarded to the overlay state. The helper returns the
    // disposer for this effect.
    DisposableEffect(gameInstanceKey) {
        overlayState?.let { state ->
            AndroidGameBridgeCoordinator.shared.registerCompanionObserver(gameInstanceKey) { type, payload -> state.applyBridgeEvent(type, payload) }
        }
        AndroidWebAssetSlaveSheetDisposeEffect(gameInstanceKey, context, profileId, currentLaunch)
    }
    DisposableEffect(Unit) {
        val previousHandler = AndroidWorldEventBus.complianceFeedbackHandler
        // While the sheet is shown, a feedback request dismisses it, and the previous handler is
        // restored on dispose.
        AndroidWorldEventBus.complianceFeedbackHandler = onDismiss
        AndroidWebAssetSlaveSheetFeedbackDisposeEffect(previousHandler)
    }
    // Full width with no system window fitting, so the sheet can reach the screen edges.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .background(if (isDark) Color(0xFF1C1A18) else Color(0xFFFFFCF8), RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 6.dp, top = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    launch.item.title,
                    color = if (isDark) Color(0xFFF5F5F7) else Color(0xFF171717),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                IconButton(
                    onClick = {
                        if (isGame) {
                            AndroidGameBridgeCoordinator.shared.triggerAndroidGameExitConfirmation(gameInstanceKey, onDismiss)
                        } else {
                            onDismiss()
                        }
                    },
                ) {
                    Icon(Icons.Filled.Close, contentDescription = "关闭", tint = if (isDark) Color(0xFFF5F5F7) else Color(0xFF2C2C2E))
                }
            }
            Box(Modifier.fillMaxWidth().weight(1f)) {
                AndroidWebAssetPackageWebView(
                    item = launch.item,
                    instanceKey = if (isGame) gameInstanceKey else "sheet:${launch.packageId}:${launch.item.id}:$profileId",
                    accountId = accountId,
                    profileId = profileId,
                    conversationId = conversationId.ifBlank { profileId },
                    okiName = displayName,
                    isMasterHall = false,
                    includeTopSafeArea = false,
                    onOpenPackage = { next -> currentLaunch.value = AndroidMiniGameLaunchRequest(next.packageId, next) },
                    onCloseContainer = onDismiss,
                    modifier = Modifier.fillMaxSize(),
                )
                // Drawn after the web view in the same Box, so the overlay sits on top of it.
                overlayState?.let { state ->
                    AndroidWebCompanionOverlay(
                        state = state,
                        onNativeStatusChanged = { status -> AndroidGameBridgeCoordinator.shared.notifyCompanionStatus(gameInstanceKey, status) },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}
