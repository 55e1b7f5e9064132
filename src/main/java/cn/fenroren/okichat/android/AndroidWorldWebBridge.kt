package cn.fenroren.okichat.android

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import org.json.JSONObject

/*
 * Bridge that connects the web view to native features. It holds the shared
 * state, the property accessors, and the entry point that receives messages
 * from the page.
 */
class AndroidWorldWebBridge(
    context: Context,
    webView: WebView,
    instanceKey: String,
    defaultPackageId: String,
    cache: AndroidWebAssetCache,
    accountId: String,
    profileId: String,
    conversationId: String,
    callSessionId: String,
    inVoiceCallSheet: Boolean,
    okiName: String = "",
    sourceLaunchItem: AndroidWebSubPackageLaunchItem? = null,
    onOpenPackage: (AndroidWebSubPackageLaunchItem) -> Unit,
    onCloseContainer: () -> Unit,
    onRequestPickImage: ((String) -> Unit)? = null,
    onRequestPickImageWithSource: ((String, String) -> Unit)? = null,
    onRequestAudioPermission: ((onGranted: (Boolean) -> Unit) -> Unit)? = null,
    onRequestNotificationPermission: ((onGranted: (Boolean) -> Unit) -> Unit)? = null,
    onRequestMijiaOAuth: ((authUrl: String, bridgeId: String) -> Unit)? = null,
    onReady: (() -> Unit)? = null,
) {
    private companion object {
        private const val LOCATION_CACHE_JSON_KEY = "last_location_json"
        private const val LOCATION_CACHE_PREFS = "oki.web.location.cache.v1"
        private const val LOCATION_CACHE_TS_KEY = "last_location_ts"

        /**
         * These live in the companion, so every bridge instance shares one location snapshot and
         * one in-flight flag.
         */
        @Volatile private var cachedLocationSnapshot: JSONObject? = null
        @Volatile private var cachedLocationTimestampMs: Long = 0L
        @Volatile private var locationRefreshInFlight: Boolean = false
    }

    @Volatile internal var context: Context = context
    private val webView: WebView = webView
    private val instanceKey: String = instanceKey
    private val defaultPackageId: String = defaultPackageId
    private val cache: AndroidWebAssetCache = cache
    @Volatile var accountId: String = accountId
    @Volatile var profileId: String = profileId
    @Volatile var conversationId: String = conversationId
    @Volatile var callSessionId: String = callSessionId
    @Volatile var inVoiceCallSheet: Boolean = inVoiceCallSheet
    @Volatile var okiName: String = okiName
    @Volatile var sourceLaunchItem: AndroidWebSubPackageLaunchItem? = sourceLaunchItem
    @Volatile var onOpenPackage: (AndroidWebSubPackageLaunchItem) -> Unit = onOpenPackage
    @Volatile var onCloseContainer: () -> Unit = onCloseContainer
    @Volatile var onRequestPickImage: ((String) -> Unit)? = onRequestPickImage
    @Volatile var onRequestPickImageWithSource: ((String, String) -> Unit)? = onRequestPickImageWithSource
    @Volatile var onRequestAudioPermission: ((onGranted: (Boolean) -> Unit) -> Unit)? = onRequestAudioPermission
    @Volatile var onRequestNotificationPermission: ((onGranted: (Boolean) -> Unit) -> Unit)? = onRequestNotificationPermission
    @Volatile var onRequestMijiaOAuth: ((authUrl: String, bridgeId: String) -> Unit)? = onRequestMijiaOAuth
    @Volatile var onReady: (() -> Unit)? = onReady
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val workerExecutor: ExecutorService = Executors.newCachedThreadPool()
    private val bridgeHttpClient: OkHttpClient = AndroidHttpClientFactory.newApiClientBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Same as the bridge client but with a 35 second read timeout, for calls slower than 20
     * seconds.
     */
    private val longHttpClient: OkHttpClient = AndroidHttpClientFactory.newApiClientBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private var tts: TextToSpeech? = null
    @Volatile private var ttsReady: Boolean = false
    @Volatile private var pendingTtsUtterance: PendingTtsRequest? = null
    private var dialectMediaPlayer: MediaPlayer? = null
    private var activeDialectTempFile: File? = null
    private var activeSpeechRequestId: String? = null
    private var pendingStopSpeechRequestId: String? = null
    private var cloudAsrSpeechSession: AndroidCloudAsrSpeechSession? = null
    private var activeSpeechReference: String = ""
    private var lastSpeechTranscript: String = ""
    private val speechStateLock = Any()
    private val ttsGeneration = AtomicLong(0L)

    init {
        // The player is shared and holds one listener, so the most recently created bridge
        // receives all audio state changes. The state is inserted into the script text unquoted.
        AndroidWebContainerAudioPlayer.shared.stateChangeListener = { state ->
            dispatchToWeb("window.__OKI_AUDIO_STATE_CHANGE__ && window.__OKI_AUDIO_STATE_CHANGE__(${state});")
        }
    }

    @JavascriptInterface
    fun postMessage(rawJson: String) {
        // Malformed JSON is dropped without a reply, since there is no request id to answer.
        val payload = runCatching { JSONObject(rawJson) }.getOrNull() ?: return
        // A missing request id gets a random UUID so the reply still carries an id, but the page
        // cannot match that reply to its own request.
        val requestId = payload.optString("requestId").ifBlank { UUID.randomUUID().toString() }
        val action = payload.optString("action").trim()
        val packageId = payload.optString("packageId").ifBlank { defaultPackageId }
        val body = payload.optJSONObject("payload") ?: JSONObject()
        // An empty action is rejected on the calling thread, before any work is queued.
        if (action.isEmpty()) {
            replyError(requestId, "missing_action")
            return
        }
        // Calls arrive on the WebView's JavaScript bridge thread, so the work moves to a worker
        // and returns at once. The cached pool starts threads on demand, so slow actions do not
        // queue behind each other.
        workerExecutor.execute {
            // Any exception becomes an error reply. A null message falls back to
            // "bridge_execution_error".
            runCatching {
                handleAction(requestId, action, packageId, body)
            }.onFailure { error ->
                replyError(requestId, error.message ?: "bridge_execution_error")
            }
        }
    }

}
