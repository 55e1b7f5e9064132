/*
 * Receives JSON messages that a web page posts through a JavaScript interface, sends each one by
 * its action string to a native Android feature, and answers through the page's
 * __OKI_WORLD_BRIDGE_CALLBACK__ hook, matched by request id. postMessage parses the envelope on
 * the WebView's bridge thread and hands it to a cached thread pool, where handleAction does the
 * work. WebView calls, dialogs and host callbacks are posted to the main looper, and every reply
 * goes through dispatchToWeb, which evaluates script on the main thread. HTTP requests from the
 * page go through handleHttpRequest, which checks origin and backend scope, mirrors collection
 * writes into local storage, and may answer from local data before or instead of the network.
 * Speech features share mutable state: follow-reading state guarded by speechStateLock, and a
 * ttsGeneration counter that each speak, stop or destroy increments so older synthesis and
 * playback steps see they are stale.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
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
    /**
     * The location cache lives in the companion, so one snapshot, one timestamp and one refresh
     * flag are shared by every bridge instance in the process; the fields are volatile so writes
     * from one worker thread are seen by others.
     */
    private companion object {
        private const val LOCATION_CACHE_JSON_KEY = "last_location_json"
        private const val LOCATION_CACHE_PREFS = "oki.web.location.cache.v1"
        private const val LOCATION_CACHE_TS_KEY = "last_location_ts"

        /**
         * In-memory copy of the last location result. loadLocationCache hands out copies made
         * through toString, so callers that write latitude and longitude into the result do not
         * change this shared snapshot.
         */
        @Volatile private var cachedLocationSnapshot: JSONObject? = null
        /**
         * Wall-clock milliseconds of the last save, or of the stored timestamp when the snapshot
         * was loaded from preferences. resolveCurrentLocation subtracts it from now to judge
         * staleness; while it is zero, any cached entry counts as older than 15 minutes.
         */
        @Volatile private var cachedLocationTimestampMs: Long = 0L
        /**
         * Set before a background refresh is queued and cleared in a finally block, even if the
         * fetch throws, so resolveCurrentLocation does not queue another refresh while one is
         * already running.
         */
        @Volatile private var locationRefreshInFlight: Boolean = false
    }

    /**
     * Mutable and volatile: worker threads read it on each use, so a context assigned here is used
     * by later actions. Native dialogs are shown only when it is an Activity that is not
     * finishing; otherwise they reply cancelled.
     */
    @Volatile internal var context: Context = context
    private val webView: WebView = webView
    private val instanceKey: String = instanceKey
    private val defaultPackageId: String = defaultPackageId
    private val cache: AndroidWebAssetCache = cache
    /**
     * Session identity read on worker threads each time an action runs; a new value changes later
     * requests, including the scope of kv keys, collection records, reminders and the headers sent
     * to the backend.
     */
    @Volatile var accountId: String = accountId
    @Volatile var profileId: String = profileId
    @Volatile var conversationId: String = conversationId
    @Volatile var callSessionId: String = callSessionId
    @Volatile var inVoiceCallSheet: Boolean = inVoiceCallSheet
    @Volatile var okiName: String = okiName
    @Volatile var sourceLaunchItem: AndroidWebSubPackageLaunchItem? = sourceLaunchItem
    /**
     * Host callbacks. The bridge posts them to the main handler before calling them, except where
     * it passes them on to AndroidGameBridgeCoordinator, which receives the audio permission and
     * close callbacks directly.
     */
    @Volatile var onOpenPackage: (AndroidWebSubPackageLaunchItem) -> Unit = onOpenPackage
    @Volatile var onCloseContainer: () -> Unit = onCloseContainer
    @Volatile var onRequestPickImage: ((String) -> Unit)? = onRequestPickImage
    @Volatile var onRequestPickImageWithSource: ((String, String) -> Unit)? = onRequestPickImageWithSource
    @Volatile var onRequestAudioPermission: ((onGranted: (Boolean) -> Unit) -> Unit)? = onRequestAudioPermission
    @Volatile var onRequestNotificationPermission: ((onGranted: (Boolean) -> Unit) -> Unit)? = onRequestNotificationPermission
    @Volatile var onRequestMijiaOAuth: ((authUrl: String, bridgeId: String) -> Unit)? = onRequestMijiaOAuth
    @Volatile var onReady: (() -> Unit)? = onReady
    /**
     * Main-looper handler used for script evaluation, dialogs, speech engines and host callbacks,
     * because postMessage and handleAction run off the main thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Unbounded cached pool: each postMessage runs on it, as do location lookups, backdrop
     * prefetches, deferred collection writes, picked-image encoding and OAuth token exchanges, so
     * a slow network call does not hold up other actions.
     */
    private val workerExecutor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Client for ordinary bridge calls (8 s connect, 20 s read, 15 s write): proxied HTTP
     * requests, telemetry, storefront toggles, and dialect synthesis when a system TTS fallback
     * exists.
     */
    private val bridgeHttpClient: OkHttpClient = AndroidHttpClientFactory.newApiClientBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Longer 35 s read timeout for AI completion and dialect synthesis requests from the page,
     * dialect synthesis without a fallback, and downloads of dialect audio.
     */
    private val longHttpClient: OkHttpClient = AndroidHttpClientFactory.newApiClientBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * System TTS engine, created on first use inside a main-handler post by speakViaSystemTts; it
     * is read, assigned and shut down only in such posts.
     */
    private var tts: TextToSpeech? = null
    /**
     * False until the engine's init callback reports success; while false, speak requests are
     * parked in pendingTtsUtterance instead of spoken.
     */
    @Volatile private var ttsReady: Boolean = false
    /**
     * One slot for an utterance waiting for engine init: a newer request overwrites an older one,
     * and the init callback then replies cancelled to the request that created the engine if its
     * own text was replaced.
     */
    @Volatile private var pendingTtsUtterance: PendingTtsRequest? = null
    /**
     * Current dialect playback and its temp file; stopDialectAudio releases the player and deletes
     * the file, and every new dialect playback calls it first so only one plays at a time.
     */
    private var dialectMediaPlayer: MediaPlayer? = null
    private var activeDialectTempFile: File? = null
    /**
     * Request id of the running follow-reading evaluation, and of a stop request that waits for
     * the final result; both are read and written only under speechStateLock.
     */
    private var activeSpeechRequestId: String? = null
    private var pendingStopSpeechRequestId: String? = null
    /**
     * Cloud speech recognition session for follow-reading; it is created, stopped and destroyed
     * from main-thread code, and replaced whenever a new evaluation starts.
     */
    private var cloudAsrSpeechSession: AndroidCloudAsrSpeechSession? = null
    /**
     * Reference text the user should read and the newest transcript heard; each partial result and
     * the final result are scored by comparing these two.
     */
    private var activeSpeechReference: String = ""
    private var lastSpeechTranscript: String = ""
    // 语音评测状态，读写都在 speechStateLock 内
    private val speechStateLock = Any()
    /**
     * Cancellation counter for speech output. Each speak request, stopSpeak and destroy increments
     * it; synthesis, download, engine init and playback compare the value they captured with the
     * current one and give up, replying cancelled where they still can, when they differ. Example:
     * a speak request captures 5, stopSpeak makes it 6, so that request's backend audio arriving
     * later is not played.
     */
    private val ttsGeneration = AtomicLong(0L)

    /**
     * Wiring done at construction: state changes of the shared audio player are forwarded to the
     * page's __OKI_AUDIO_STATE_CHANGE__ hook, and container events addressed to this instance or
     * its default package are delivered through dispatchToWeb. destroy() undoes the event-bus
     * registration.
     */
    init {
        AndroidWebContainerAudioPlayer.shared.setStateChangeListener { state ->
            dispatchToWeb("window.__OKI_AUDIO_STATE_CHANGE__ && window.__OKI_AUDIO_STATE_CHANGE__(${state});")
        }
        AndroidWebContainerEventBus.register(instanceKey, defaultPackageId, ::dispatchToWeb)
    }

    /**
     * Entry point the page calls through the JavaScript interface. It parses the envelope on the
     * calling thread and runs handleAction on workerExecutor; an exception thrown by a handler
     * becomes replyError with the exception message, or bridge_execution_error when there is none.
     */
    @JavascriptInterface
    fun postMessage(rawJson: String) {
        // JSON that does not parse is dropped without any reply, since no request id can be read
        // from it.
        val payload = runCatching { JSONObject(rawJson) }.getOrNull() ?: return
        // A missing request id is replaced by a random UUID, so the reply still goes out but the
        // page cannot match it to a pending call.
        val requestId = payload.optString("requestId").ifBlank { UUID.randomUUID().toString() }
        val action = payload.optString("action").trim()
        // The envelope's package id defaults to the container's own package; many handlers use it
        // for storage and routing, while header and scope checks below use defaultPackageId
        // instead.
        val packageId = payload.optString("packageId").ifBlank { defaultPackageId }
        val body = payload.optJSONObject("payload") ?: JSONObject()
        if (action.isEmpty()) {
            replyError(requestId, "missing_action")
            return
        }
        // Every action, including ones that only post main-thread work, is handled on the worker
        // pool, so blocking network and storage calls inside handlers do not stall the WebView.
        workerExecutor.execute {
            runCatching {
                handleAction(requestId, action, packageId, body)
            }.onFailure { error ->
                replyError(requestId, error.message ?: "bridge_execution_error")
            }
        }
    }

    // Dispatches a bridge action from the web page to its native handler and replies with the result.
    private fun handleAction(requestId: String, action: String, pkgId: String, payload: JSONObject) {
        // Most branches reply as soon as their main-thread work is posted, so ok:true means the
        // work was queued, not finished. Branches for image picking, OAuth, dialogs, speech,
        // location and external apps answer later from callbacks, using the same request id.
        when (action) {
            "lifecycle.ready", "ready", "navigation.ready" -> {
                // The first frame is marked for this instance before the host hears about it;
                // then, on the main thread, onReady runs and a containerLifecycle event with
                // booting and ready set is broadcast to the default package.
                AndroidWebViewInstanceGovernor.shared.markFirstFrameReady(instanceKey)
                mainHandler.post {
                    notifyReady()
                    AndroidWebContainerEventBus.send(
                        name = "containerLifecycle",
                        targetPackageId = defaultPackageId,
                        detail = AndroidWebReminderScheduler.hostLifecycleDetail(
                            booting = true,
                            ready = true,
                        ),
                    )
                }
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "telemetry.track" -> {
                // The telemetry post runs synchronously on this worker and its failures are
                // ignored, so the page's ok reply comes only after the request has returned or
                // failed.
                sendTelemetryAsync(pkgId, payload)
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "navigation.close" -> {
                mainHandler.post { onCloseContainer?.invoke() }
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "navigation.openPackage" -> {
                // The target is taken from itemIdOrPackageId, then packageId, then itemId; the
                // reply carries the package id the cache resolved, which can differ from what the
                // page sent.
                val item = AndroidWebSubPackageLaunchItem.resolved(
                    itemIdOrPackageId = payload.optString("itemIdOrPackageId").ifBlank { payload.optString("packageId") }.ifBlank { payload.optString("itemId") },
                    customRoute = payload.optString("route").ifBlank { null },
                    inVoiceCallSheet = inVoiceCallSheet,
                    cache = cache,
                )
                mainHandler.post { openPackage(item) }
                replySuccess(requestId, JSONObject().put("ok", true).put("packageId", item.packageId))
            }

            "navigation.openChatWithIntent" -> {
                val itemId = payload.optString("itemId").ifBlank { null }
                // A packageId inside the payload overrides the envelope's package, and an itemId,
                // when given, is used instead of both to resolve the target.
                val packageId = payload.optString("packageId").ifBlank { null } ?: pkgId
                val resolved = cache.resolveTarget(itemId ?: packageId)
                // Falls back to the resolved package id when the target has no item id; this value
                // is staged as the creation capability and sent as the route item in the event.
                val routeItemId = resolved.itemId.ifBlank { resolved.packageId }
                val initialText = payload.optString("initialText").ifBlank { payload.optString("text") }
                // autoSend and prefillOnly from the page are combined by
                // AndroidOpenChatIntentPolicy; only the resulting flag is used below.
                val autoSend = AndroidOpenChatIntentPolicy.resolveAutoSend(
                    autoSend = payload.optBoolean("autoSend", false),
                    prefillOnly = payload.optBoolean("prefillOnly", false),
                )
                // The creation intent is staged for the profile before the chat is opened, so it
                // is in place when the handler of the open-chat event runs on the main thread.
                AndroidCreationCapabilitySelection.stageExternalCreationIntent(
                    context = context,
                    capabilityId = routeItemId,
                    initialText = initialText,
                    payload = payload,
                    profileId = profileId,
                )
                // Text that is not sent automatically is parked on the shared coordinator as
                // voice-call chat prefill.
                if (!autoSend && initialText.isNotBlank()) {
                    AndroidLifeSkillCoordinator.shared.pendingVoiceCallChatPrefillText = initialText
                }
                val event = AndroidOpenChatIntentEvent(
                    resolved.packageId,
                    initialText,
                    resolved.itemId.ifBlank { null },
                    routeItemId.ifBlank { null },
                    payload.optString("attachmentUrl").ifBlank { null },
                    autoSend,
                    sourceLaunchItem,
                )
                // openChatIntent closes this container before handing the event on, so it must run
                // on the main thread together with the close.
                mainHandler.post {
                    openChatIntent(event)
                }
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "navigation.openNativeFeature" -> {
                val featureId = payload.optString("itemId").ifBlank { payload.optString("featureId") }
                    .ifBlank { payload.optString("id") }
                val category = payload.optString("category")
                // The check-in path is handled entirely here: it reads the claimed day count and
                // the time of the last claim for this profile (and account when one is set), and
                // replies canClaimToday:false in both outcomes, since a successful claim uses up
                // today's claim.
                if (category == "checkin") {
                    // A blank account id becomes null, so the capability store is called without
                    // an account rather than with an empty one.
                    val activeAccountId = accountId.takeIf { it.isNotBlank() }
                    val currentDay = AndroidLittleWorldCapabilityStore.claimedDays(
                        context = context,
                        profileId = profileId,
                        accountId = activeAccountId,
                    )
                    val lastClaim = AndroidLittleWorldCapabilityStore.lastClaimedAtEpochMillis(
                        context = context,
                        profileId = profileId,
                        accountId = activeAccountId,
                    )
                    // When no claim is allowed, nothing is recorded and handledByNative is false;
                    // the reply still reports the current day count.
                    if (!AndroidLittleWorldCapabilityStore.canClaim(currentDay, lastClaim)) {
                        replySuccess(
                            requestId,
                            JSONObject()
                                .put("ok", true)
                                .put("handledByNative", false)
                                .put("checkInDay", currentDay)
                                .put("canClaimToday", false),
                        )
                    } else {
                        // The day count rises by one and is capped at 3: a claim after day 0
                        // records day 1, after day 2 records day 3, and after day 3 records day 3
                        // again.
                        val nextDay = (currentDay + 1).coerceAtMost(3)
                        AndroidLittleWorldCapabilityStore.recordClaim(
                            context = context,
                            profileId = profileId,
                            day = nextDay,
                            claimedAtEpochMillis = System.currentTimeMillis(),
                            accountId = activeAccountId,
                        )
                        // Capabilities unlocked per day: day 1 unlocks two, days 2 and 3 one each.
                        // A repeated day-3 claim enables music again; any other value unlocks
                        // nothing.
                        val toggledCapabilities = when (nextDay) {
                            1 -> listOf("photo_studio", "weather")
                            2 -> listOf("drawing")
                            3 -> listOf("music")
                            else -> emptyList()
                        }
                        // Each capability is enabled in the store on this worker thread, while the
                        // unlock notice is posted to the main thread.
                        toggledCapabilities.forEach { capabilityId ->
                            AndroidLittleWorldCapabilityStore.setCapabilityEnabled(
                                context = context,
                                capabilityId = capabilityId,
                                profileId = profileId,
                                enabled = true,
                                accountId = activeAccountId,
                            )
                            mainHandler.post {
                                AndroidLittleWorldCapabilityStore.notifyCapabilityUnlocked(capabilityId)
                            }
                        }
                        replySuccess(
                            requestId,
                            JSONObject()
                                .put("ok", true)
                                .put("handledByNative", true)
                                .put("checkInDay", nextDay)
                                .put("canClaimToday", false),
                        )
                    }
                } else {
                    // Any other category is passed to the native feature handler registered on
                    // AndroidWorldEventBus, with the envelope's package id as the second argument;
                    // the reply does not wait for the handler.
                    mainHandler.post {
                        dispatchNativeFeature(featureId, pkgId)
                    }
                    replySuccess(
                        requestId,
                        JSONObject()
                            .put("ok", true)
                            .put("handledByNative", true)
                            .put("featureId", featureId),
                    )
                }
            }

            "navigation.openComplianceFeedbackSheet" -> {
                mainHandler.post {
                    // The feedback sheet is opened with an empty argument, on the main thread.
                    AndroidComplianceFeedbackHost.openFeedbackFlowFromSecondarySheet("")
                }
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "navigation.startVoiceCallWithStage",
            "voice.startCall",
            "theater.startVoiceCall",
            -> {
                // No new call starts while this container lives in the call sheet or a call is
                // already running: the sheet is asked to dismiss gently and the reply reports
                // started:false with blockedByVoiceCall.
                if (inVoiceCallSheet || AndroidVoiceCallRuntimeGuard.isVoiceCallActive()) {
                    mainHandler.post { AndroidVoiceCallSheetHost.requestGentleDismissFromBridge() }
                    replySuccess(
                        requestId,
                        JSONObject()
                            .put("started", false)
                            .put("blockedByVoiceCall", true)
                            .put("reason", "voice_call_active"),
                    )
                } else {
                    // A package id inside the payload wins over the envelope's.
                    val resolvedPackageId = payload.optString("packageId").ifBlank { pkgId }
                    // Without a stageContext object, the payload itself is used as the stage
                    // context.
                    val stageContext = payload.optJSONObject("stageContext") ?: payload
                    // The toString round trip makes a separate copy, so the fields filled in below
                    // do not change the payload object that is read alongside it.
                    val stageCtx = JSONObject(stageContext.toString())
                    // Top-level payload fields fill only the stage fields that are blank, so a
                    // value given in stageContext is kept over the same key at the top level.
                    listOf(
                        "scenarioId",
                        "itemId",
                        "stageId",
                        "categoryId",
                        "category",
                        "scenarioName",
                        "title",
                        "openingLine",
                        "okiRole",
                        "userRole",
                        "synopsis",
                        "actTitle",
                        "tag",
                        "lightingMood",
                        "dialectCode",
                    ).forEach { key ->
                        if (stageCtx.optString(key).isBlank() && payload.optString(key).isNotBlank()) {
                            stageCtx.put(key, payload.optString(key))
                        }
                    }
                    // gradientColors is copied as an array, and only when the stage context has no
                    // such key at all.
                    if (!stageCtx.has("gradientColors") && payload.optJSONArray("gradientColors") != null) {
                        stageCtx.put("gradientColors", payload.optJSONArray("gradientColors"))
                    }
                    // Scenario id tries scenarioId, itemId, stageId and categoryId from the stage
                    // context, then the payload's stageId, then its category, defaulting to
                    // theater_roleplay. Example: a stage context holding only categoryId "cat1"
                    // gives "cat1".
                    val scenarioId = stageCtx.optString("scenarioId").ifBlank { null }
                        ?: stageCtx.optString("itemId").ifBlank { null }
                        ?: stageCtx.optString("stageId").ifBlank { null }
                        ?: stageCtx.optString("categoryId").ifBlank { null }
                        ?: payload.optString("stageId").ifBlank { payload.optString("category", "theater_roleplay") }
                    // Scenario name tries the stage context's scenarioName and title, then the
                    // payload's scenarioName, then its title with a fixed default.
                    val scenarioName = stageCtx.optString("scenarioName").ifBlank { null }
                        ?: stageCtx.optString("title").ifBlank { null }
                        ?: payload.optString("scenarioName").ifBlank { payload.optString("title", "小剧场") }
                    // Backdrop mood tries backdropMood, then mood from the payload, then the
                    // stage's lightingMood, and is null when all are blank.
                    val backdropMood = payload.optString("backdropMood").ifBlank {
                        payload.optString("mood")
                    }.ifBlank {
                        stageCtx.optString("lightingMood")
                    }.ifBlank { null }
                    val event = AndroidStartVoiceCallWithStageEvent(
                        resolvedPackageId,
                        scenarioId,
                        scenarioName,
                        backdropMood,
                        stageCtx.toString(),
                    )
                    // The event is published on the main thread with the current context; the
                    // reply says started:true without waiting for the call to begin.
                    mainHandler.post {
                        AndroidStartVoiceCallWithStageBus.publish(context, event)
                    }
                    replySuccess(requestId, JSONObject().put("ok", true).put("started", true))
                }
            }

            "theater.prefetchBackdrops" -> {
                // Only the first six scenarios are examined, and only https cover URLs are kept;
                // the same URL can appear twice, but prefetchBackdrops skips a file that already
                // exists.
                val scenarios = payload.optJSONArray("scenarios")
                val uniqueUrls = mutableListOf<String>()
                scenarios?.let { arr ->
                    for (i in 0 until minOf(arr.length(), 6)) {
                        val scenario = arr.optJSONObject(i) ?: continue
                        val url = scenario.optString("coverImageUrl").trim()
                        if (url.startsWith("https://")) {
                            uniqueUrls.add(url)
                        }
                    }
                }
                if (uniqueUrls.isNotEmpty()) {
                    workerExecutor.execute { prefetchBackdrops(uniqueUrls) }
                }
                // count reports how many scenarios the page sent, not how many URLs were queued;
                // for example, eight scenarios with two https covers reply count 8.
                replySuccess(requestId, JSONObject().put("ok", true).put("count", scenarios?.length() ?: 0))
            }

            "weather.saveCities" -> {
                val cities = payload.optJSONArray("cities") ?: JSONArray()
                // Keeps the trimmed, non-empty entries in their order; entries that are not
                // strings go through optString's conversion.
                val normalized = buildList {
                    for (index in 0 until cities.length()) {
                        cities.optString(index).trim().takeIf { it.isNotEmpty() }?.let(::add)
                    }
                }
                // The saved list replaces the previous one, and the reply reads the list back from
                // the store, so the page sees what was actually stored.
                AndroidWeatherHistoryStore.replaceAll(context, profileId, normalized)
                replySuccess(
                    requestId,
                    JSONObject()
                        .put("ok", true)
                        .put("cities", JSONArray(AndroidWeatherHistoryStore.recentLocations(context, profileId))),
                )
            }

            "weather.getSavedCities" -> {
                replySuccess(
                    requestId,
                    JSONObject().put("cities", JSONArray(AndroidWeatherHistoryStore.recentLocations(context, profileId))),
                )
            }

            "navigation.syncCapabilityToggle",
            "capability.setEnabled",
            -> {
                // The capability id comes from capabilityId or itemId, and enabled defaults to
                // true when absent.
                val capabilityId = payload.optString("capabilityId").ifBlank { payload.optString("itemId") }
                val enabled = payload.optBoolean("enabled", true)
                if (capabilityId.isNotBlank()) {
                    mainHandler.post {
                        // JSONObject.quote turns the id into a quoted, escaped JavaScript string
                        // literal, so quotes inside the id stay inside the literal of the
                        // dispatched script.
                        webView.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('oki:capability-toggled', { detail: { capabilityId: ${JSONObject.quote(capabilityId)}, enabled: $enabled }, bubbles: true }));",
                            null,
                        )
                    }
                    // The storefront toggle is posted to the server synchronously on this worker
                    // before the reply; with a blank id both the DOM event and the server call are
                    // skipped, though the reply still says handledByNative.
                    syncStorefrontToggleRemote(capabilityId, enabled)
                }
                // The reply echoes the id and state whether or not the server call succeeded,
                // since syncStorefrontToggleRemote ignores its result.
                replySuccess(
                    requestId,
                    JSONObject()
                        .put("handledByNative", true)
                        .put("ok", true)
                        .put("capabilityId", capabilityId)
                        .put("enabled", enabled),
                )
            }

            "kv.get" -> {
                val key = payload.optString("key")
                val scoped = AndroidWebLocalCollectionStore.scopedKVKey(
                    rawKey = key,
                    profileId = profileId,
                    accountId = accountId,
                    context = context,
                )
                // The in-memory cache is checked before the asset cache, so a value set earlier in
                // this process is read back without reaching storage.
                var value: Any? =
                    AndroidWebLocalCollectionStore.memoryKVCache[scoped] ?: cache.getKVValue(scoped, pkgId)
                // A value stored as a single-key object {value: x} is unwrapped: {"value": 3}
                // returns 3 and {"value": null} returns null. An object with other or more keys is
                // returned whole, and a JSON null becomes null.
                if (value is JSONObject && value.length() == 1 && value.has("value")) {
                    value = value.opt("value").takeIf { it != JSONObject.NULL }
                } else if (value == JSONObject.NULL) {
                    value = null
                }
                replySuccess(requestId, value)
            }

            "kv.set" -> {
                val key = payload.optString("key")
                val scoped = AndroidWebLocalCollectionStore.scopedKVKey(
                    rawKey = key,
                    profileId = profileId,
                    accountId = accountId,
                    context = context,
                )
                // A missing value is treated like an explicit null: the memory entry is removed
                // and setKVValue still receives the null.
                val rawValue = if (payload.has("value")) payload.opt("value") else JSONObject.NULL
                if (rawValue == null || rawValue == JSONObject.NULL) {
                    AndroidWebLocalCollectionStore.memoryKVCache.remove(scoped)
                } else {
                    AndroidWebLocalCollectionStore.memoryKVCache[scoped] = rawValue
                }
                // Storage is written after the memory cache, so a read on another worker sees the
                // new value from memory even before the asset cache finishes.
                cache.setKVValue(rawValue, scoped, pkgId)
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "kv.remove" -> {
                val key = payload.optString("key")
                val scoped = AndroidWebLocalCollectionStore.scopedKVKey(
                    rawKey = key,
                    profileId = profileId,
                    accountId = accountId,
                    context = context,
                )
                // Removal drops the memory entry and stores null through setKVValue, the same path
                // kv.set takes for a null value.
                AndroidWebLocalCollectionStore.memoryKVCache.remove(scoped)
                cache.setKVValue(null, scoped, pkgId)
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "media.listChatCreations" -> {
                // A blank kind becomes null, which is passed on to listChatCreationsAsJson as no
                // filter.
                val kind = payload.optString("kind").ifBlank { null }
                val items = listChatCreationsAsJson(context, accountId, profileId, kind)
                replySuccess(requestId, JSONObject().put("items", items))
            }

            "media.pickImage" -> {
                // camera:true forces the camera source; otherwise the source text is trimmed and
                // lower-cased, defaulting to library.
                val source = if (payload.optBoolean("camera", false)) {
                    "camera"
                } else {
                    payload.optString("source", "library").trim().lowercase(Locale.ROOT)
                }
                val pickWithSource = onRequestPickImageWithSource
                val pickAttachment = onRequestPickImage
                // The picker that takes a source is preferred over the plain one. Neither sends a
                // reply here; deliverPickedImage is the method that answers a request id with
                // picked image bytes. Without either picker the page gets cancelled:true at once.
                if (pickWithSource != null) {
                    mainHandler.post { pickWithSource(requestId, source) }
                } else if (pickAttachment != null) {
                    mainHandler.post { pickAttachment(requestId) }
                } else {
                    replySuccess(requestId, JSONObject().put("cancelled", true))
                }
            }

            "media.saveToPhotos" -> {
                // Runs on this worker because it may download or decode an image; its result
                // object, including any error code, is returned to the page as a success reply.
                val result = saveImageToPhotos(payload)
                replySuccess(requestId, result)
            }

            "entity.getStatus" -> {
                // Only the first bound device is described; deviceCount tells the page how many
                // are bound, and offline, motion and wake-word defaults apply when none is bound.
                val devices = AndroidPhysicalDataStore.boundDevices(context)
                val first = devices.firstOrNull()
                replySuccess(
                    requestId,
                    JSONObject()
                        .put("bound", devices.isNotEmpty())
                        .put("online", first?.isOnline ?: false)
                        .put("deviceId", first?.physicalDeviceId ?: "")
                        .put("deviceCount", devices.size)
                        .put("motionEnabled", first?.servoEnabled ?: false)
                        .put("wakeWord", first?.wakeWord ?: "小奥"),
                )
            }

            "entity.sendMotion" -> {
                // The motion name defaults to nod and is echoed back in the reply.
                val motion = payload.optString("motion", "nod")
                val first = AndroidPhysicalDataStore.boundDevices(context).firstOrNull()
                var dispatched = false
                // Motion settings are synced only for the first bound device, with servoEnabled
                // forced on. The reply marks dispatched only when that sync succeeded.
                if (first != null) {
                    AndroidPhysicalDataStore.syncMotionSettingsSync(
                        context,
                        first.copy(servoEnabled = true),
                    )?.let { dispatched = true }
                }
                replySuccess(
                    requestId,
                    JSONObject()
                        .put("ok", true)
                        .put("motion", motion)
                        .put("dispatched", dispatched),
                )
            }

            "audio.play" -> {
                // Playback is started by the shared player, and its state snapshot is the reply;
                // later changes reach the page through the listener set in init.
                val snapshot = AndroidWebContainerAudioPlayer.shared.play(
                    context = context,
                    payload = payload,
                    cache = cache,
                    accountId = accountId,
                    profileId = profileId,
                )
                replySuccess(requestId, snapshot)
            }

            "audio.pause" -> {
                replySuccess(requestId, AndroidWebContainerAudioPlayer.shared.pause())
            }

            "audio.resume" -> {
                replySuccess(requestId, AndroidWebContainerAudioPlayer.shared.resume())
            }

            "audio.stop" -> {
                replySuccess(requestId, AndroidWebContainerAudioPlayer.shared.stop())
            }

            "audio.seek" -> {
                // fraction or progress seeks to a share of the track; otherwise it seeks to
                // seconds from sec or positionSec, defaulting to 0. Example: {progress: 0.5} seeks
                // halfway, and {} seeks to the start.
                val snapshot = when {
                    payload.has("fraction") || payload.has("progress") -> AndroidWebContainerAudioPlayer.shared.seek(
                        payload.optDouble("fraction", payload.optDouble("progress", 0.0))
                    )
                    else -> AndroidWebContainerAudioPlayer.shared.seekToSeconds(
                        payload.optDouble(if (payload.has("sec")) "sec" else "positionSec", 0.0)
                    )
                }
                replySuccess(requestId, snapshot)
            }

            "audio.getState" -> {
                replySuccess(requestId, AndroidWebContainerAudioPlayer.shared.stateSnapshot())
            }

            "speech.startFollowReading",
            "speech.startEvaluate",
            -> {
                handleStartSpeechEvaluate(requestId, payload)
            }

            "speech.stopFollowReading",
            "speech.stopEvaluate",
            -> {
                handleStopSpeechEvaluate(requestId)
            }

            "speech.speak",
            "speech.speakDialect",
            "speech.synthesizeDialect",
            -> {
                // All three actions use defaultPackageId rather than the envelope's package;
                // speech.speak differs only in defaulting to Mandarin and skipping the dialect:tts
                // scope check.
                handleSynthesizeDialect(requestId, defaultPackageId, payload, isSpeechSpeak = action == "speech.speak")
            }

            "speech.stopSpeak" -> {
                // The counter is bumped first, so synthesis, downloads and engine init already in
                // flight see a new generation and stop; local dialect audio stops on this thread,
                // and the shared player, engines and WebView TTS status are stopped on the main
                // thread.
                ttsGeneration.incrementAndGet()
                stopDialectAudio()
                pendingTtsUtterance = null
                mainHandler.post {
                    AndroidWebContainerAudioPlayer.shared.stop()
                    AndroidVoiceCallTTSEngine.stopCurrentUtteranceAndAbandonQueue()
                    AndroidWebContainerTextToSpeech.stopCurrentUtterance()
                    AndroidVoiceCallWebViewTtsArbiter.dispatchWebTTSIpcStatus(playing = false, engine = "webview_system")
                }
                replySuccess(requestId, JSONObject().put("ok", true).put("stopped", true))
            }

            "device.getLocation" -> {
                // The location lookup can block on the network, so it runs as its own pool task
                // and replies when done.
                workerExecutor.execute {
                    replySuccess(requestId, resolveCurrentLocation())
                }
            }

            "device.share",
            "ui.share",
            -> {
                val title = payload.optString("title").trim()
                val text = payload.optString("text").ifBlank { payload.optString("message") }.trim()
                val urlText = payload.optString("url").ifBlank { payload.optString("mediaUrl") }.trim()
                // Asset references, asset ids, base64 fields and inline image data URLs are shared
                // as an image; anything else is shared as text only.
                val shouldBuildAssetUrl = urlText.startsWith("oki-asset://") ||
                    urlText.startsWith("https://appassets.oki.local/oki-asset/") ||
                    payload.optString("assetId").isNotBlank() ||
                    payload.optString("base64").isNotBlank() ||
                    payload.optString("dataUrl").isNotBlank() ||
                    urlText.startsWith("data:image/", ignoreCase = true)
                val assetShareUri = if (shouldBuildAssetUrl) {
                    val saveResult = saveImageToPhotos(
                        JSONObject(payload.toString()).apply {
                            if (optString("url").isBlank() && urlText.isNotBlank()) {
                                put("url", urlText)
                            }
                        },
                    )
                    // The MediaStore uri of the saved copy is what gets shared; if saving failed,
                    // no uri is returned and the share falls back to text.
                    saveResult.optString("uri").takeIf { it.isNotBlank() }
                        ?.let { runCatching { Uri.parse(it) }.getOrNull() }
                } else {
                    null
                }
                val finalText = buildString {
                    if (title.isNotEmpty()) appendLine(title)
                    if (text.isNotEmpty()) appendLine(text)
                    // The URL text is added only for ordinary links; asset references and data:
                    // URLs are left out of the shared text.
                    if (urlText.isNotEmpty() && !(urlText.startsWith("oki-asset://") || urlText.startsWith("https://appassets.oki.local/oki-asset/")) && !urlText.startsWith("data:", ignoreCase = true)) appendLine(urlText)
                }.trim()
                // With no text and no image there is nothing to share, and the page gets ok:false
                // with empty_share_items.
                if (finalText.isEmpty() && assetShareUri == null) {
                    replySuccess(
                        requestId,
                        JSONObject()
                            .put("ok", false)
                            .put("shared", false)
                            .put("reason", "empty_share_items"),
                    )
                } else {
                    mainHandler.post {
                        val shareTitle = title.ifBlank { "分享" }
                        if (assetShareUri != null) {
                            // Image shares grant read access on both the send intent and the
                            // chooser, and add NEW_TASK because the context may not be an
                            // Activity; a failed start is swallowed.
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "image/*"
                                putExtra(Intent.EXTRA_SUBJECT, shareTitle)
                                if (finalText.isNotEmpty() && !finalText.startsWith("data:image/", ignoreCase = true)) {
                                    putExtra(Intent.EXTRA_TEXT, finalText)
                                }
                                putExtra(Intent.EXTRA_STREAM, assetShareUri)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            runCatching {
                                context.startActivity(Intent.createChooser(intent, shareTitle).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                })
                            }
                        } else {
                            shareContent(shareTitle, null, finalText)
                        }
                    }
                    // shared:true only means the share was posted; a failed startActivity is not
                    // reported to the page.
                    replySuccess(requestId, JSONObject().put("ok", true).put("shared", true))
                }
            }

            "device.copyToClipboard" -> {
                val text = payload.optString("text")
                mainHandler.post {
                    // copied reports whether the text was non-empty, not whether the clipboard
                    // write succeeded.
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    cm?.setPrimaryClip(ClipData.newPlainText("OKi", text))
                }
                replySuccess(requestId, JSONObject().put("ok", true).put("copied", text.isNotEmpty()))
            }

            "ui.toast" -> {
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "ui.confirm",
            "ui.alert",
            "ui.actionSheet",
            -> {
                handleNativeModalDialog(requestId, action, payload)
            }

            "ui.haptic" -> {
                val style = payload.optString("style", "medium")
                // Only the style light maps to CLOCK_TICK; every other style, including the
                // default medium, uses KEYBOARD_TAP.
                val hapticConstant = if (style == "light") {
                    HapticFeedbackConstants.CLOCK_TICK
                } else {
                    HapticFeedbackConstants.KEYBOARD_TAP
                }
                mainHandler.post { webView.performHapticFeedback(hapticConstant) }
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "http.request" -> {
                handleHttpRequest(requestId, pkgId, payload)
            }

            "reminder.schedule" -> {
                // parseReminderTriggerMs accepts absolute milliseconds, a delay, a date text or an
                // HH:mm time; when none of these yields a time the reminder is rejected.
                val triggerMs = parseReminderTriggerMs(payload)
                if (triggerMs == null) {
                    replyError(requestId, "missing_reminder_time")
                } else {
                    // The repeat text comes from repeatInterval, repeat or cycleType, trimmed and
                    // lower-cased; blank means null.
                    val repeatInterval = payload.optString("repeatInterval")
                        .ifBlank { payload.optString("repeat") }
                        .ifBlank { payload.optString("cycleType") }
                        .trim()
                        .lowercase(Locale.ROOT)
                        .takeIf { it.isNotEmpty() }
                    // A reminder repeats when repeats is true or any repeat text was given.
                    val repeats = payload.optBoolean("repeats", false) || repeatInterval != null
                    // The first present of intervalSeconds, durationSeconds and delaySeconds is
                    // the period source; delaySeconds and durationSeconds also serve as the
                    // trigger delay in parseReminderTriggerMs.
                    val durationSeconds = when {
                        payload.has("intervalSeconds") -> payload.optLong("intervalSeconds", 0)
                        payload.has("durationSeconds") -> payload.optLong("durationSeconds", 0)
                        payload.has("delaySeconds") -> payload.optLong("delaySeconds", 0)
                        else -> 0L
                    }
                    // A seconds interval is set only for repeating reminders with a positive
                    // duration whose repeat text is absent or names an hourly-style interval, and
                    // is raised to at least 60 s. Example: repeats:true with intervalSeconds 30
                    // and no repeat text gives 60; repeat "daily" gives null and leaves the period
                    // to repeatInterval.
                    val repeatIntervalSeconds = if (!repeats || durationSeconds <= 0L) {
                        null
                    } else if (
                        repeatInterval == null ||
                        listOf("hour", "2h", "interval", "小时").any { repeatInterval.contains(it) }
                    ) {
                        durationSeconds.coerceAtLeast(60L)
                    } else {
                        null
                    }
                    // The reminder id comes from reminderId or id; title and body have fixed
                    // defaults, with body falling back to note.
                    val reminder = AndroidWebReminderScheduler.schedule(
                        context = context,
                        reminderId = payload.optString("reminderId").ifBlank { payload.optString("id") },
                        title = payload.optString("title", "OKi 提醒"),
                        body = payload.optString("body", payload.optString("note", "")),
                        triggerAtMs = triggerMs,
                        packageId = pkgId,
                        repeats = repeats,
                        repeatInterval = repeatInterval,
                        intervalSeconds = repeatIntervalSeconds,
                    )
                    // When the scheduler reports that notifications are not allowed, the host is
                    // asked for permission on the main thread; the grant result is ignored and the
                    // reply does not wait for it.
                    if (!reminder.optBoolean("notificationPermissionGranted", true)) {
                        onRequestNotificationPermission?.let { request ->
                            mainHandler.post {
                                request { }
                            }
                        }
                    }
                    replySuccess(requestId, reminder)
                }
            }

            "reminder.cancel" -> {
                val reminderId = payload.optString("reminderId").ifBlank { payload.optString("id") }
                replySuccess(requestId, AndroidWebReminderScheduler.cancel(context, reminderId))
            }

            "reminder.list" -> {
                replySuccess(requestId, AndroidWebReminderScheduler.list(context))
            }

            "weather.getForecast",
            "weather.searchCity",
            -> {
                handleWeatherForecast(requestId, payload)
            }

            "game.bridgeMessage" -> {
                // The whole envelope goes to the game coordinator along with this container's
                // identity and callbacks, and its return value is the reply.
                replySuccess(
                    requestId,
                    AndroidGameBridgeCoordinator.shared.handleBridgeMessage(
                        context = context,
                        webView = webView,
                        instanceKey = instanceKey,
                        packageId = pkgId,
                        profileId = profileId,
                        envelope = payload,
                        characterDisplayName = okiName,
                        onRequestAudioPermission = onRequestAudioPermission,
                        onCloseContainer = onCloseContainer,
                    ),
                )
            }

            "companion.react" -> {
                val expression = payload.optString("expression", "smile")
                val marker = payload.optString("sentenceMarker", "")
                val servoMotion = payload.optString("servoMotion", "")
                // Sentence marker and servo motion default to empty, and a blank servo motion is
                // passed as null.
                AndroidTurnEffectsExecutor.shared.execute(
                    AndroidTurnEffectsModel(
                        characterExpression = expression,
                        characterSentenceMarker = marker,
                        characterServoMotion = servoMotion.ifBlank { null },
                    ),
                )
                replySuccess(
                    requestId,
                    JSONObject()
                        .put("ok", true)
                        .put("expression", expression),
                )
            }

            "oauth.openExternalApp",
            "oauth.openAppLink",
            -> {
                var rawUrl = payload.optString("schemeUrl")
                if (rawUrl.isBlank()) rawUrl = payload.optString("url")
                val uri = runCatching { Uri.parse(rawUrl) }.getOrNull()
                // Only these schemes are launched; a parse failure or a missing scheme gives
                // unsupported_external_scheme.
                val allowed = setOf("https", "http", "weixin", "alipays", "mihome", "mijia", "taobao", "cainiao", "tel")
                if (uri == null || uri.scheme?.lowercase(Locale.ROOT) !in allowed) {
                    replyError(requestId, "unsupported_external_scheme")
                } else {
                    mainHandler.post {
                        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        // The reply is sent from the main thread after startActivity returns, so
                        // it tells the page whether an app accepted the link.
                        runCatching { context.startActivity(intent) }
                            .onSuccess { replySuccess(requestId, JSONObject().put("opened", true)) }
                            .onFailure { replyError(requestId, "external_app_unavailable") }
                    }
                }
            }

            "oauth.startMijiaOAuth" -> {
                handleStartMijiaOAuth(requestId, payload)
            }

            else -> {
                // The unknown action name is included in the error so the page can see which call
                // is not supported.
                replyError(requestId, "unsupported_bridge_action:$action")
            }
        }
    }

    /**
     * Calls the callback directly on the current thread.
     */
    private fun invokeCallback(callback: (String, String) -> Unit, first: String, second: String) {
        callback(first, second)
    }

    private fun invokeCallback(callback: (String) -> Unit, value: String) {
        callback(value)
    }

    // Hands the callback a completion listener whose result is ignored.
    private fun invokeWithIgnoredResult(callback: ((Boolean) -> Unit) -> Unit) {
        // Passes a listener that drops the Boolean result.
        callback { }
    }

    /**
     * Replies ok and opened true when startActivity returns and false when it throws; it calls
     * startActivity on the current thread.
     */
    private fun openExternalUri(requestId: String, uri: Uri) {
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

    /**
     * Stops the system TTS engine if one exists; exceptions are ignored.
     */
    private fun stopSpeaking() {
        runCatching { tts?.stop() }
    }

    private fun replyCurrentLocation(requestId: String) {
        replySuccess(requestId, resolveCurrentLocation())
    }

    private fun copyToClipboard(text: String) {
        // Writes plain text to the clipboard with the label oki, doing nothing when the service is
        // unavailable.
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText("oki", text))
    }

    /**
     * Builds a send intent: with a uri it shares a JPEG stream and grants read access, otherwise
     * plain text; subject and text are added only when non-empty, and any exception is swallowed.
     */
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
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    type = "text/plain"
                }
                if (title.isNotEmpty()) putExtra(Intent.EXTRA_SUBJECT, title)
                if (text.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, text)
            }
            val chooser = Intent.createChooser(shareIntent, title.ifEmpty { "分享" })
            // An Activity found from the context starts the chooser in its own task; otherwise
            // NEW_TASK is added, which startActivity needs from a context that is not an Activity.
            val activity = findActivityFromContext(context)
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

    /**
     * Calls the host's package-opening callback; handleAction posts this to the main thread.
     */
    private fun openPackage(item: AndroidWebSubPackageLaunchItem) {
        onOpenPackage(item)
    }

    /**
     * Only emits a capability toggle event; unlike setCapabilityEnabled, the stored state is not
     * changed.
     */
    private fun enableCapability(capability: String) {
        AndroidWorldEventBus.emitCapabilityToggle(capability, true)
    }

    /**
     * The feature id is forced non-null; handleAction passes a String built from optString. When
     * no handler is registered the call does nothing.
     */
    private fun dispatchNativeFeature(feature: String?, payload: String) {
        AndroidWorldEventBus.nativeFeatureHandler?.invoke(feature!!, payload)
    }

    /**
     * Stores the new state first and then emits the toggle, so listeners reading the store see the
     * new value.
     */
    private fun setCapabilityEnabled(capability: String?, enabled: Boolean) {
        AndroidLittleWorldCapabilityStore.setCapabilityEnabled(context, capability!!, profileId, enabled, accountId)
        AndroidWorldEventBus.emitCapabilityToggle(capability, enabled)
    }

    private fun openChatIntent(event: AndroidOpenChatIntentEvent) {
        // The container closes first, even when no handler is registered, so that closing the
        // hall (which goes back home) does not undo the chat the handler opens.
        onCloseContainer()
        // When no handler is registered, the container has still closed and the chat request is
        // dropped.
        AndroidWorldEventBus.openChatIntentHandler?.invoke(event)
    }

    /**
     * Toast creation fails on a thread without a Looper; runCatching keeps that from escaping the
     * caller.
     */
    private fun showVoiceCallBusyToast() {
        runCatching {
            Toast.makeText(context, "当前已在语音通话中，请先结束后再切换剧场", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Unlike openChatIntent, the handler runs before the container closes.
     */
    private fun startVoiceCallWithStage(event: AndroidStartVoiceCallWithStageEvent) {
        AndroidWorldEventBus.startVoiceCallHandler?.invoke(event)
        onCloseContainer()
    }

    /**
     * Calls the registered compliance feedback handler, doing nothing when none is set.
     */
    private fun openComplianceFeedback() {
        AndroidWorldEventBus.complianceFeedbackHandler?.invoke()
    }

    private fun closeContainer() {
        onCloseContainer()
    }

    /**
     * Calls the host's onReady callback if one was given.
     */
    private fun notifyReady() {
        onReady?.invoke()
    }

    // Downloads each backdrop image once into the cache directory; failures are ignored per URL.
    private fun prefetchBackdrops(urls: List<String>) {
        // A new raw client is built for each batch; files go under cacheDir/theater_backdrops,
        // which is created if needed.
        val client = AndroidHttpClientFactory.newExternalRawClientBuilder().build()
        val directory = File(context.cacheDir, "theater_backdrops")
        directory.mkdirs()
        for (url in urls) {
            runCatching {
                // The file name is the URL's hashCode, and an existing file is kept as is, so each
                // URL is downloaded only until a file for it exists.
                val target = File(directory, "${url.hashCode()}.img")
                if (target.isFile) return@runCatching
                client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                    if (response.isSuccessful) {
                        // Failed responses and empty bodies write nothing, so a later prefetch of
                        // the same URL tries again.
                        response.body.bytes().takeIf { it.isNotEmpty() }?.let { target.writeBytes(it) }
                    }
                }
            }
        }
    }

    // Returns null when the container may call the URL, otherwise the reason it is refused.
    private fun validateContainerHttpPath(rawUrl: String, baseUrl: String): String? {
        // A URL that does not parse has no host and passes the origin check; its path is then
        // taken from the raw text before '?'.
        val uri = runCatching { URI(rawUrl) }.getOrNull()
        val host = uri?.host?.lowercase(Locale.ROOT)
        val baseHost = runCatching { URI(baseUrl).host?.lowercase(Locale.ROOT) }.getOrNull()
        if (host != null && host !in setOf("127.0.0.1", "localhost") && host != baseHost) {
            return "disallowed_external_origin:$host"
        }
        // normalize() removes '.' and '..' segments before prefix matching, so
        // /v1/little-world/proxy/../mijia/x is judged as /v1/little-world/mijia/x; a path without
        // a leading slash gets one.
        var path = uri?.normalize()?.path?.takeIf { it.isNotBlank() } ?: rawUrl.substringBefore('?')
        if (!path.startsWith("/")) {
            path = "/$path"
        }
        // Paths under these prefixes need no backend scope.
        val openPrefixes = listOf(
            "/v1/little-world/collections/",
            "/v1/little-world/proxy",
            "/v1/little-world/companion/react",
            "/v1/little-world/telemetry",
            "/v1/little-world/storefront",
        )
        if (openPrefixes.any { path.startsWith(it) }) {
            return null
        }
        // Other paths must map to a named scope, and unmapped paths are refused with the path in
        // the reason; the scope must be granted to defaultPackageId, whatever package the envelope
        // named.
        val scope = when {
            path.startsWith("/v1/little-world/express-bind/") -> "express:bind"
            path.startsWith("/v1/little-world/mijia/") -> "mijia:iot"
            path == "/v1/little-world/container/ai-complete" -> "ai:complete"
            path == "/v1/little-world/dialect/synthesize" || path == "/v1/little-world/tts/dialect" -> "dialect:tts"
            else -> null
        } ?: return "disallowed_backend_path:$path"
        if (scope !in cache.resolvedBackendScopes(defaultPackageId)) {
            return "backend_scope_denied:$scope"
        }
        return null
    }

    private fun isSameOrigin(url: String, baseUrl: String): Boolean {
        val target = url.toHttpUrlOrNull() ?: return false
        val base = baseUrl.toHttpUrlOrNull() ?: return false
        return target.scheme == base.scheme && target.host == base.host && target.port == base.port
    }

    // Serves HTTP requests sent from the web page: routes collection reads and writes to local storage,
    // calls the network, and sends replies back.
    private fun handleHttpRequest(requestId: String, pkgId: String, request: JSONObject) {
        // The method defaults to GET and is upper-cased, so "post" and "POST" are handled alike.
        val method = request.optString("method", "GET").uppercase(Locale.ROOT)
        val rawPath = request.optString("path").ifBlank { request.optString("url") }.trim()
        if (rawPath.isEmpty()) {
            replyError(requestId, "http_request_missing_url")
            return
        }
        val baseUrl = AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd('/')
        val validationError = validateContainerHttpPath(rawPath, baseUrl)
        if (validationError != null) {
            replyError(requestId, validationError)
            return
        }
        // Path without host or query, used for all routing below; when URI parsing fails the raw
        // text is used.
        val normalizedPath = runCatching { URI(rawPath).path ?: rawPath }.getOrDefault(rawPath)
        // For /v1/little-world/collections/notes/upsert the segments are [notes, upsert]: the
        // collection type and the action, each URL-decoded, keeping the raw text when decoding
        // fails.
        val collectionSegments = if (normalizedPath.startsWith("/v1/little-world/collections/")) {
            normalizedPath.removePrefix("/v1/little-world/collections/").split("/").filter { it.isNotBlank() }
        } else emptyList()
        val collectionType = AndroidWebLocalCollectionStore.canonicalCollectionType(
            collectionSegments.getOrNull(0)?.let {
                runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it)
            }.orEmpty()
        )
        val action = collectionSegments.getOrNull(1)?.let {
            runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it)
        }.orEmpty()
        val requestBody = request.optJSONObject("body")

        // ── 本地存储前置处理 ──
        if (normalizedPath.startsWith("/v1/little-world/collections/") && collectionSegments.size == 2) {
            if (method == "POST" && action == "upsert") {
                // An upsert without a recordId gets rec_ plus the current milliseconds; a DELETE
                // uses the second path segment as the record id.
                val recordId = requestBody?.optString("recordId")?.ifBlank { null } ?: "rec_${System.currentTimeMillis()}"
                val payload = requestBody?.optJSONObject("payload") ?: JSONObject()
                AndroidWebLocalCollectionStore.upsertRecord(context, collectionType, profileId, recordId, payload, conversationId, true, accountId, instanceKey)
            } else if (method == "DELETE" && action.isNotBlank()) {
                AndroidWebLocalCollectionStore.deleteRecord(context, collectionType, profileId, action, accountId = accountId, originWebViewId = instanceKey)
            }
        }

        val requestUrl = when {
            rawPath.startsWith("https://") -> rawPath
            rawPath.startsWith("http://127.0.0.1") || rawPath.startsWith("http://localhost") -> {
                val tail = rawPath.substringAfter("://").substringAfter("/", "")
                "$baseUrl/$tail"
            }
            rawPath.startsWith("http://") -> rawPath
            else -> "$baseUrl/${rawPath.trimStart('/')}"
        }
        // Uses the cached token if it is still valid at the current time in seconds, otherwise the
        // renewal token; any failure leaves null, and the request goes out without it.
        val token = runCatching {
            val store = AndroidDeviceAuthPersistence(context)
            store.cachedToken(System.currentTimeMillis() / 1000.0) ?: store.renewalToken()
        }.getOrNull()

        val requestBuilder = Request.Builder().url(requestUrl)
        request.optJSONObject("headers")?.let { headers ->
            val keys = headers.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // The page's own package-id header is skipped, and blank header values are
                // dropped; header() below replaces by name, so the request carries
                // defaultPackageId.
                if (key.equals("x-oki-container-package-id", ignoreCase = true)) continue
                headers.optString(key).takeIf { it.isNotBlank() }?.let { requestBuilder.header(key, it) }
            }
        }
        // The device token is attached only when the final URL has the same scheme, host and port
        // as the API base.
        if (!token.isNullOrBlank() && isSameOrigin(requestUrl, baseUrl)) requestBuilder.header("x-oki-device-token", token)
        requestBuilder.header("x-oki-container-package-id", defaultPackageId)
        if (profileId.isNotBlank()) requestBuilder.header("x-oki-profile-id", profileId)

        // POST, PUT, PATCH and DELETE always carry a JSON body, "{}" when the page sent none or a
        // body that is neither object, array nor string; any other method is sent as GET, so a
        // HEAD request becomes GET.
        val methodHasBody = method in setOf("POST", "PUT", "PATCH", "DELETE")
        val bodyText = when (val b = request.opt("body")) {
            is JSONObject -> b.toString()
            is JSONArray  -> b.toString()
            is String     -> b
            else -> null
        }
        if (methodHasBody) {
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body = bodyText?.toRequestBody(mediaType) ?: "{}".toRequestBody(mediaType)
            requestBuilder.method(method, body)
        } else {
            requestBuilder.get()
        }

        // AI completion and dialect synthesis may take longer, so they use the 35 s read timeout.
        val client = if (normalizedPath == "/v1/little-world/container/ai-complete" || normalizedPath == "/v1/little-world/dialect/synthesize") longHttpClient else bridgeHttpClient
        // Upserts and two-segment DELETEs reply at once with a local write-through result, and the
        // server request is then sent in the background without looking at its answer.
        val isDeferredWriteThrough = normalizedPath.startsWith("/v1/little-world/collections/") &&
            collectionSegments.size == 2 && (action == "upsert" || method == "DELETE")
        if (isDeferredWriteThrough) {
            val localData = if (method == "DELETE") JSONObject().put("", true).put("deletedRecordId", action).put("localWriteThrough", true) else JSONObject().put("", true).put("localWriteThrough", true)
            replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("data", localData))
            workerExecutor.execute { executeAndClose(client, requestBuilder) }
            return
        }

        // ── query 本地合并 ──
        if (normalizedPath.startsWith("/v1/little-world/collections/") && collectionSegments.size == 2 && method == "POST" && action == "query") {
            val limit = requestBody?.optInt("limit", 100) ?: 100
            val localArray = AndroidWebLocalCollectionStore.queryRecords(context, collectionType, profileId, limit, accountId)
            if (localArray.length() > 0) {
                val localText = localArray.toString()
                replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("data", JSONObject().put("records", localArray)))
                workerExecutor.execute { refreshMergedQuery(client, requestBuilder, collectionType, limit, localText) }
                return
            }
        }

        val isMijiaRequest = normalizedPath.startsWith("/v1/little-world/mijia/")
        // ok is false only when the call threw or a query had neither a successful response nor
        // local records; every other outcome has already replied inside the block.
        val ok = runCatching {
            client.newCall(requestBuilder.build()).execute().use { response ->
                val responseText = response.body?.string().orEmpty()

                if (normalizedPath.startsWith("/v1/little-world/collections/") && collectionSegments.size == 2) {
                    if (method == "POST" && action == "query") {
                        val limit = requestBody?.optInt("limit", 100) ?: 100
                        // Local records are read again after the response, then merged with the
                        // server's, leaving out ids recorded as deleted and keeping at most limit
                        // entries.
                        val localArray = AndroidWebLocalCollectionStore.queryRecords(context, collectionType, profileId, limit, accountId)
                        if (response.isSuccessful) {
                            val json = runCatching { JSONObject(responseText) }.getOrNull() ?: JSONObject()
                            val remoteArray = json.optJSONArray("records") ?: JSONArray()
                            val deleted = AndroidWebLocalCollectionStore.deletedRecordIds(context, collectionType, profileId, accountId)
                            val merged = AndroidWebLocalCollectionStore.mergeRemoteAndLocalRecords(remoteArray, localArray, limit, deleted, context, collectionType, profileId, accountId, true)
                            json.put("records", merged)
                            replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("data", json))
                            return@use true
                        }
                        if (localArray.length() > 0) {
                            replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("data", JSONObject().put("records", localArray)))
                            return@use true
                        }
                        return@use false
                    } else {
                        // upsert / delete：写穿透成功则走服务端返回，否则本地兜底
                        if (!response.isSuccessful) {
                            val localResult = if (method == "DELETE") JSONObject().put("", true).put("deletedRecordId", action).put("localWriteThrough", true) else JSONObject().put("", true).put("localWriteThrough", true)
                            replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("data", localResult))
                            return@use true
                        }
                    }
                }

                if (!response.isSuccessful) {
                    // 401 and 403 are passed on as errors; other Mijia failures try the native
                    // direct path, and if it returns data the page gets it with status 200.
                    if (isMijiaRequest && response.code != 401 && response.code != 403) {
                        val mijiaFallback = AndroidMijiaDirectContainerHelper.handleBackendFallbackSync(
                            context, accountId, normalizedPath, rawPath, requestBody, null
                        )
                        if (mijiaFallback != null) {
                            replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("status", 200).put("statusCode", 200).put("data", mijiaFallback))
                            return@use true
                        }
                    }
                    // The message comes from error.message, then message, then error in the body,
                    // else http_ plus the status code; a 502 with an HTML body gives http_502.
                    val errorJson = runCatching { JSONObject(responseText) }.getOrNull()
                    val message = errorJson?.optJSONObject("error")?.optString("message")?.ifBlank { null }
                        ?: errorJson?.optString("message")?.ifBlank { null }
                        ?: errorJson?.optString("error")?.ifBlank { null }
                        ?: "http_${response.code}"
                    replyError(requestId, message)
                    return@use true
                }

                // The body is returned as a JSON object, else a JSON array, else raw text.
                val parsed: Any? = runCatching { JSONObject(responseText) }.getOrNull()
                    ?: runCatching { JSONArray(responseText) }.getOrNull()
                // For successful Mijia responses the helper receives the parsed object and, when
                // it returns a result, that result replaces the server data.
                val mijiaFallback = if (isMijiaRequest) {
                    AndroidMijiaDirectContainerHelper.handleBackendFallbackSync(
                        context, accountId, normalizedPath, rawPath, requestBody,
                        parsed as? JSONObject
                    )
                } else null
                val data = mijiaFallback ?: parsed ?: responseText
                replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("status", response.code).put("statusCode", response.code).put("data", data))
                return@use true
            }
        }.getOrDefault(false)

        // Reached after an exception or an unanswered query; Mijia requests get one more try
        // through the native direct path before the generic fallbacks.
        if (!ok) {
            // 米家请求网络失败：尝试 native 直连兜底
            if (isMijiaRequest) {
                val mijiaFallback = AndroidMijiaDirectContainerHelper.handleBackendFallbackSync(
                    context, accountId, normalizedPath, rawPath, requestBody, null
                )
                if (mijiaFallback != null) {
                    replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("status", 200).put("statusCode", 200).put("data", mijiaFallback))
                    return
                }
            }
            // A failed query with local records answers with those records.
            if (normalizedPath.startsWith("/v1/little-world/collections/") && collectionSegments.size == 2 && method == "POST" && action == "query") {
                val limit = requestBody?.optInt("limit", 100) ?: 100
                val localArray = AndroidWebLocalCollectionStore.queryRecords(context, collectionType, profileId, limit, accountId)
                if (localArray.length() > 0) {
                    replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("data", JSONObject().put("records", localArray)))
                    return
                }
            } else if (normalizedPath.startsWith("/v1/little-world/collections/") && collectionSegments.size == 2 && (method == "POST" || method == "DELETE")) {
                replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("data", JSONObject().put("", true).put("localWriteThrough", true)))
                return
            }
            replyError(requestId, "http_request_failed")
        }
    }

    // Fire-and-forget request; failures are ignored.
    private fun executeAndClose(client: OkHttpClient, builder: Request.Builder) {
        runCatching {
            // The response is closed unread.
            client.newCall(builder.build()).execute().close()
        }
    }

    // Re-runs a collection query against the server and emits a sync event when the
    // merged result differs from what was already returned.
    private fun refreshMergedQuery(
        client: OkHttpClient,
        builder: Request.Builder,
        collection: String,
        limit: Int,
        previousResult: String,
    ) {
        // The builder from the original request is reused, so headers and body match what the page
        // sent. previousResult is the local array's JSON text, so any difference in order, content
        // or fields counts as a change.
        runCatching {
            client.newCall(builder.build()).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body.string()
                    val json = runCatching { JSONObject(body) }.getOrNull()
                    if (json != null) {
                        val remoteRecords = json.optJSONArray("records") ?: JSONArray()
                        val localRecords = AndroidWebLocalCollectionStore.queryRecords(
                            context, collection, profileId, limit, accountId
                        )
                        val deletedIds = AndroidWebLocalCollectionStore.deletedRecordIds(
                            context, collection, profileId, accountId
                        )
                        val merged = AndroidWebLocalCollectionStore.mergeRemoteAndLocalRecords(
                            remoteRecords, localRecords, limit, deletedIds,
                            context, collection, profileId, accountId, true
                        )
                        // When the text differs, the coordinator gets the context first and a
                        // query_merge sync event is emitted for the collection's owning package
                        // and this profile.
                        if (merged.toString() != previousResult) {
                            AndroidLifeSkillCoordinator.shared.attachContext(context)
                            AndroidWorldEventBus.emitCollectionSync(
                                AndroidCollectionSyncEvent(
                                    AndroidWebLocalCollectionStore.canonicalCollectionType(collection),
                                    "query_merge",
                                    AndroidWebLocalCollectionStore.owningPackageId(collection),
                                    profileId,
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Answers a pending image-pick request with the picked bytes. Empty input is an error.
     * Otherwise the bytes are re-encoded as JPEG on a worker thread, written under
     * filesDir/oki_picked_media, and returned as an asset id, an app-asset URL and the local file
     * path.
     */
    fun deliverPickedImage(requestId: String, bytes: ByteArray) {
        if (bytes.isEmpty()) {
            replyError(requestId, "empty_image_data")
            return
        }
        workerExecutor.execute {
            val decoded = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val jpegBytes = if (decoded != null) {
                val out = java.io.ByteArrayOutputStream()
                // Decodable images are re-encoded at quality 88; bytes that do not decode are kept
                // as they are but still saved with a .jpg name and reported as image/jpeg.
                decoded.compress(android.graphics.Bitmap.CompressFormat.JPEG, 88, out)
                decoded.recycle()
                out.toByteArray()
            } else {
                bytes
            }
            // The asset id combines the current milliseconds with the first six characters of a
            // random UUID, so picks in the same millisecond get different files.
            val assetId = "pick_${System.currentTimeMillis()}_${java.util.UUID.randomUUID().toString().take(6)}"
            val dir = java.io.File(context.filesDir, "oki_picked_media").also { it.mkdirs() }
            val file = java.io.File(dir, "$assetId.jpg")
            val failure = runCatching { file.writeBytes(jpegBytes) }.exceptionOrNull()
            if (failure != null) {
                replyError(requestId, failure.message ?: "persist_picked_image_failed")
                return@execute
            }
            replySuccess(
                requestId,
                JSONObject()
                    .put("", true)
                    .put("cancelled", false)
                    .put("assetId", assetId)
                    .put("url", "https://appassets.oki.local/oki-asset/media/$assetId")
                    .put("localPath", file.absolutePath)
                    .put("mimeType", "image/jpeg")
            )
        }
    }

    /**
     * Resolves image bytes from the first source that applies, in this order: base64 or dataUrl
     * field, assetId, an asset URL, an inline data: URL, a remote or root-relative URL, then
     * localPath. The bytes are decoded to a bitmap, inserted into MediaStore as a JPEG at quality
     * 92, and the new uri is returned; failures come back as an error code.
     */
    private fun saveImageToPhotos(payload: JSONObject): JSONObject {
        val urlOrRef = payload.optString("url").trim()
        // base64 wins over dataUrl; decoding later keeps only the text after the first comma, and
        // text without a comma is decoded whole.
        val base64 = payload.optString("base64").trim().takeIf { it.isNotEmpty() }
            ?: payload.optString("dataUrl").trim().takeIf { it.isNotEmpty() }
        val assetId = payload.optString("assetId").trim().takeIf { it.isNotEmpty() }

        // Chat-media paths are "conversation/asset" or a lone asset id.
        fun chatMediaRef(path: String): Pair<String?, String>? {
            // Splits into at most two parts after dropping the query and outer slashes:
            // "conv1/img2?x=1" gives (conv1, img2), "img2" gives (null, img2), "a/b/c" gives (a,
            // b/c) and an empty path gives null.
            val parts = path.substringBefore('?').trim('/').split('/', limit = 2)
            return if (parts.size >= 2) {
                parts[0] to parts[1]
            } else {
                parts.firstOrNull()?.takeIf { it.isNotEmpty() }?.let { null to it }
            }
        }

        // The whole remaining path is the asset id, with no conversation.
        fun mediaRef(path: String): Pair<String?, String>? =
            path.substringBefore('?').trim('/').takeIf { it.isNotEmpty() }?.let { null to it }

        // Asset references as (conversation id, asset id).
        val assetRef: Pair<String?, String>? = when {
            urlOrRef.startsWith("oki-asset://chat-media/") ->
                chatMediaRef(urlOrRef.removePrefix("oki-asset://chat-media/"))
            urlOrRef.startsWith("https://appassets.oki.local/oki-asset/chat-media/") ->
                chatMediaRef(urlOrRef.removePrefix("https://appassets.oki.local/oki-asset/chat-media/"))
            urlOrRef.startsWith("oki-asset://media/") ->
                mediaRef(urlOrRef.removePrefix("oki-asset://media/"))
            urlOrRef.startsWith("https://appassets.oki.local/oki-asset/media/") ->
                mediaRef(urlOrRef.removePrefix("https://appassets.oki.local/oki-asset/media/"))
            else -> null
        }
        val localPath = payload.optString("localPath").trim()
        val bytes = when {
            base64 != null -> kotlin.runCatching {
                java.util.Base64.getDecoder().decode(base64.substringAfter(","))
            }.getOrNull()

            // An explicit assetId uses the payload's conversationId, which may be null.
            assetId != null -> resolveBinaryChatMedia(
                context,
                cache,
                accountId,
                profileId,
                assetId,
                payload.optString("conversationId").ifBlank { null },
            )

            // A conversation id inside the reference wins over the payload's conversationId.
            assetRef != null -> resolveBinaryChatMedia(
                context,
                cache,
                accountId,
                profileId,
                assetRef.second,
                assetRef.first
                    ?: payload.optString("conversationId").ifBlank { null },
            )

            urlOrRef.startsWith("data:", ignoreCase = true) && urlOrRef.contains(",") -> kotlin.runCatching {
                java.util.Base64.getDecoder().decode(urlOrRef.substringAfter(","))
            }.getOrNull()

            urlOrRef.startsWith("https://") || urlOrRef.startsWith("http://") || urlOrRef.startsWith("/") -> {
                if (urlOrRef.startsWith("https://appassets.oki.local")) {
                    // App asset routes are not remote URLs; fall back to the local file.
                    if (localPath.isNotEmpty()) runCatching {
                        java.io.File(localPath).takeIf(java.io.File::isFile)?.readBytes()
                    }.getOrNull() else null
                } else {
                    // Remote URL; the device token is only sent to the API host.
                    kotlin.runCatching {
                        val base = AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd('/')
                        val fullUrl = if (urlOrRef.startsWith("/")) base + urlOrRef else urlOrRef
                        val request = Request.Builder().url(fullUrl).get().apply {
                            val requestHost = runCatching { java.net.URI(fullUrl).host?.lowercase() }.getOrNull()
                            val apiHost = runCatching {
                                java.net.URI(base).host?.lowercase()
                            }.getOrNull()
                            if (requestHost != null && requestHost == apiHost) {
                                val token = kotlin.runCatching {
                                    val persistence = AndroidDeviceAuthPersistence(context)
                                    persistence.cachedToken(System.currentTimeMillis() / 1000.0) ?: persistence.renewalToken()
                                }.getOrNull()
                                if (!token.isNullOrBlank()) header("x-oki-device-token", token)
                            }
                        }.build()
                        // A new raw client is built for this download, and a non-success response
                        // yields no bytes.
                        val response = AndroidHttpClientFactory.newExternalRawClientBuilder()
                            .build()
                            .newCall(request)
                            .execute()
                        response.use { if (it.isSuccessful) it.body.bytes() else null }
                    }.getOrNull()
                }
            }

            localPath.isNotEmpty() -> runCatching {
                java.io.File(localPath).takeIf(java.io.File::isFile)?.readBytes()
            }.getOrNull()

            else -> null
        }
        // invalid_image_data covers every case that produced no bytes, including a URL scheme none
        // of the branches handle.
        if (bytes == null) return JSONObject().put("", false).put("error", "invalid_image_data")
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: return JSONObject().put("", false).put("error", "decode_failed")
        // On Android 10 and later the entry is created pending under Pictures/aolinu and made
        // visible only after the JPEG has been written; older versions insert it directly.
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "aolinu_${System.currentTimeMillis()}.jpg")
            put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/aolinu")
                put(android.provider.MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return JSONObject().put("", false).put("error", "mediastore_insert_failed")
        resolver.openOutputStream(uri)?.use {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 92, it)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear(); values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        return JSONObject().put("", true).put("saved", true).put("uri", uri.toString())
    }

    /** 把米家 OAuth 结果回写给当前 WebView。 */
    internal fun deliverMijiaOAuthResult(
        requestId: String,
        ok: Boolean,
        code: String?,
        cancelled: Boolean,
        bound: Boolean = false,
        authorizeUrl: String? = null,
    ) {
        // A failed, cancelled or empty result is echoed back unchanged; only a real code is
        // exchanged for tokens, on a worker thread.
        val trimmedCode = code?.trim().orEmpty()
        if (!ok || trimmedCode.isEmpty() || cancelled) {
            replySuccess(
                requestId,
                JSONObject()
                    .put("ok", ok)
                    .put("cancelled", cancelled)
                    .put("code", trimmedCode)
                    .put("bound", bound),
            )
            return
        }
        // The exchange and device sync are blocking network calls, hence the pool.
        workerExecutor.execute {
            val exchange = AndroidMijiaSmartHomeStore.shared.exchangeXiaomiTokenClientSideSync(
                code = trimmedCode,
                authorizeUrl = authorizeUrl,
            )
            val accessToken = exchange.optString("accessToken").trim()
            val refreshToken = exchange.optString("refreshToken").trim()
            val expiresAtMs = exchange.optLong("expiresAtMs", 0L)
            // The device id returned by the exchange is used, else the persistent Mijia device id.
            val liveDeviceId = exchange
                .optString("deviceId")
                .takeIf { it.isNotBlank() }
                ?: AndroidMijiaDirectContainerHelper.persistentMijiaDeviceId(context)
            val responsePayload = JSONObject()
                .put("ok", true)
                .put("cancelled", false)
                .put("code", trimmedCode)
                .put("deviceId", liveDeviceId)
                .put("accessToken", accessToken)
                .put("refreshToken", refreshToken)
                .put("expiresAtMs", expiresAtMs)
                .put("clientExchangeError", exchange.optString("errorMessage"))
                .put("bound", bound)
            // ok is true here whatever the exchange returned; a failed exchange shows up as an
            // empty access token and clientExchangeError. Credentials are saved and devices synced
            // only with a token, and the synced fields are merged in before code and tokens are
            // written again, so the sync result cannot overwrite them.
            if (accessToken.isNotEmpty()) {
                AndroidMijiaDirectContainerHelper.saveCredential(
                    context = context,
                    accountId = accountId,
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    expiresAtMs = expiresAtMs,
                    deviceId = liveDeviceId,
                )
                AndroidMijiaDirectContainerHelper.syncDevicesSync(
                    context = context,
                    accountId = accountId,
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    expiresAtMs = expiresAtMs,
                    deviceId = liveDeviceId,
                )?.let { synced ->
                    val keys = synced.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        responsePayload.put(key, synced.opt(key))
                    }
                    responsePayload.put("code", trimmedCode)
                    responsePayload.put("accessToken", accessToken)
                    responsePayload.put("refreshToken", refreshToken)
                    responsePayload.put("expiresAtMs", expiresAtMs)
                }
            }
            replySuccess(requestId, responsePayload)
        }
    }

    /**
     * Three paths: demo mode is refused as cancelled; a code already in the payload is exchanged
     * right away, with the device id hint and ok taken from the exchange; otherwise the host
     * callback receives the request id and authorize URL and no reply is sent here.
     */
    private fun handleStartMijiaOAuth(requestId: String, payload: JSONObject) {
        val authorizeUrl = payload.optString("authorizeUrl").ifBlank {
            AndroidMijiaSmartHomeStore.shared.oauthAuthorizeUrl
        }
        val callbackCode = payload.optString("code").trim().takeIf { it.isNotBlank() }
        val hintedDeviceId = payload.optString("deviceId").trim().takeIf { it.isNotBlank() }
        // enableDemoMode takes precedence, with demoMode as its default.
        val demoMode = payload.optBoolean("enableDemoMode", payload.optBoolean("demoMode", false))
        if (demoMode) {
            replySuccess(
                requestId,
                JSONObject()
                    .put("ok", false)
                    .put("cancelled", true)
                    .put("bound", false)
                    .put("message", "请使用真实小米米家账号授权连接"),
            )
            return
        }
        // Same exchange, save and sync steps as deliverMijiaOAuthResult; bound is always false on
        // this path.
        if (callbackCode != null) {
            workerExecutor.execute {
                val exchange = AndroidMijiaSmartHomeStore.shared.exchangeXiaomiTokenClientSideSync(
                    code = callbackCode,
                    authorizeUrl = authorizeUrl,
                    explicitDeviceId = hintedDeviceId,
                )
                val accessToken = exchange.optString("accessToken").trim()
                val refreshToken = exchange.optString("refreshToken").trim()
                val expiresAtMs = exchange.optLong("expiresAtMs", 0L)
                val liveDeviceId = exchange
                    .optString("deviceId")
                    .takeIf { it.isNotBlank() }
                    ?: AndroidMijiaDirectContainerHelper.persistentMijiaDeviceId(context)
                val responsePayload = JSONObject()
                    .put("ok", exchange.optBoolean("ok", false))
                    .put("cancelled", false)
                    .put("code", callbackCode)
                    .put("deviceId", liveDeviceId)
                    .put("accessToken", accessToken)
                    .put("refreshToken", refreshToken)
                    .put("expiresAtMs", expiresAtMs)
                    .put("clientExchangeError", exchange.optString("errorMessage"))
                    .put("bound", false)
                if (accessToken.isNotEmpty()) {
                    AndroidMijiaDirectContainerHelper.saveCredential(
                        context = context,
                        accountId = accountId,
                        accessToken = accessToken,
                        refreshToken = refreshToken,
                        expiresAtMs = expiresAtMs,
                        deviceId = liveDeviceId,
                    )
                    AndroidMijiaDirectContainerHelper.syncDevicesSync(
                        context = context,
                        accountId = accountId,
                        accessToken = accessToken,
                        refreshToken = refreshToken,
                        expiresAtMs = expiresAtMs,
                        deviceId = liveDeviceId,
                    )?.let { synced ->
                        val keys = synced.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            responsePayload.put(key, synced.opt(key))
                        }
                        responsePayload.put("code", callbackCode)
                        responsePayload.put("accessToken", accessToken)
                        responsePayload.put("refreshToken", refreshToken)
                        responsePayload.put("expiresAtMs", expiresAtMs)
                    }
                }
                replySuccess(requestId, responsePayload)
            }
            return
        }
        // Without an OAuth UI callback the page gets cancelled with reason
        // mijia_oauth_ui_unavailable.
        val pick = onRequestMijiaOAuth
        if (pick != null) {
            mainHandler.post { pick(requestId, authorizeUrl) }
        } else {
            replySuccess(
                requestId,
                JSONObject()
                    .put("ok", false)
                    .put("cancelled", true)
                    .put("code", "")
                    .put("bound", false)
                    .put("reason", "mijia_oauth_ui_unavailable"),
            )
        }
    }

    /**
     * Refused during a voice call or inside the call sheet, with a toast and a blockedByVoiceCall
     * reply.
     */
    private fun handleStartSpeechEvaluate(requestId: String, payload: JSONObject) {
        if (inVoiceCallSheet || AndroidVoiceCallRuntimeGuard.isVoiceCallActive()) {
            mainHandler.post {
                runCatching {
                    Toast.makeText(
                        context,
                        "语音通话进行中，请先挂断后再使用跟读与评测",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            replySuccess(
                requestId,
                JSONObject()
                    .put("ok", false)
                    .put("blockedByVoiceCall", true)
                    .put("reason", "voice_call_active"),
            )
            return
        }
        // Without microphone permission the host is asked; a grant starts the evaluation, while a
        // denial or a missing requester replies RECORD_PERMISSION_REQUIRED.
        val hasMicPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasMicPermission) {
            val requester = onRequestAudioPermission
            if (requester != null) {
                mainHandler.post {
                    requester { granted ->
                        if (granted) {
                            startSpeechEvaluateOnMain(requestId, payload)
                        } else {
                            replySuccess(
                                requestId,
                                JSONObject()
                                    .put("ok", false)
                                    .put("errorCode", "RECORD_PERMISSION_REQUIRED"),
                            )
                        }
                    }
                }
            } else {
                replySuccess(
                    requestId,
                    JSONObject()
                        .put("ok", false)
                        .put("errorCode", "RECORD_PERMISSION_REQUIRED"),
                )
            }
            return
        }
        // With permission already held, the start is posted to the main thread and that step
        // replies.
        mainHandler.post { startSpeechEvaluateOnMain(requestId, payload) }
    }

    private fun startSpeechEvaluateOnMain(requestId: String, payload: JSONObject) {
        // Reference text from referenceText, targetText, text or word; it may be empty, in which
        // case every score is 0.
        val reference =
            payload.optString("referenceText").ifBlank { payload.optString("targetText") }.ifBlank {
                payload.optString("text")
            }.ifBlank { payload.optString("word") }
        val dialectCode =
            payload.optString("dialectCode").ifBlank { payload.optString("dialect") }
        // Language from language, locale or lang, else en-US when the dialect code starts with
        // "en" and zh-CN otherwise; it is only echoed in the reply.
        val language =
            payload.optString("language").ifBlank { payload.optString("locale") }.ifBlank {
                payload.optString("lang")
            }.ifBlank {
                if (dialectCode.startsWith("en", ignoreCase = true)) "en-US" else "zh-CN"
            }
        // Any earlier session is destroyed before a new one starts.
        runCatching { cloudAsrSpeechSession?.destroy() }
        cloudAsrSpeechSession = null
        // Resetting under the lock clears the last transcript and any stop request left from an
        // earlier run, and records this request as the active one.
        synchronized(speechStateLock) {
            activeSpeechReference = reference
            lastSpeechTranscript = ""
            pendingStopSpeechRequestId = null
            activeSpeechRequestId = requestId
        }
        // Defaults for a blank session: profile xiaoning, conversation conv- plus the profile, so
        // a blank profile gives conv-xiaoning; the role falls back to the first catalog role when
        // the profile has none.
        val resolvedProfileId = profileId.ifBlank { "xiaoning" }
        val resolvedConversationId = conversationId.ifBlank { "conv-$resolvedProfileId" }
        val resolvedOkiName = okiName.ifBlank { "小奥" }
        val chatProfile = AndroidChatProfile(
            resolvedProfileId,
            resolvedConversationId,
            resolvedOkiName,
            JSONObject(),
        )
        val roleOption =
            AndroidRoleCatalog.option(resolvedProfileId) ?: AndroidRoleCatalog.roles.first()
        // The session gets its tokens from a repository over the application context's device auth
        // store.
        val sessionSend = DeviceAuthRepository(AndroidDeviceAuthPersistence(context.applicationContext))
        val session = AndroidCloudAsrSpeechSession(
            context = context.applicationContext,
            profile = chatProfile,
            role = roleOption,
            tokenProvider = sessionSend,
            deviceName = Build.MODEL ?: "Android",
            onPartial = { text ->
                val trimmedText = text.trim()
                if (trimmedText.isNotEmpty()) {
                    // Transcript and reference are read together under the lock and scored outside
                    // it; each non-empty partial is sent with isFinal false.
                    val reference: String
                    synchronized(speechStateLock) {
                        lastSpeechTranscript = trimmedText
                        reference = activeSpeechReference
                    }
                    val score = scoreSpeechAccuracy(reference, trimmedText)
                    dispatchToWeb(
                        "window.__OKI_SPEECH_EVENT__ && window.__OKI_SPEECH_EVENT__(${
                            JSONObject()
                                .put("type", "partial")
                                .put("transcript", trimmedText)
                                .put("score", score)
                                .put("similarityScore", score)
                                .put("isFinal", false)
                        });",
                    )
                }
            },
            onSegmentCommit = { text ->
                val trimmedText = text.trim()
                if (trimmedText.isNotEmpty()) {
                    // Segment commits are reported like partials, also with isFinal false; only a
                    // failure status or a stop produces the final event.
                    val reference: String
                    synchronized(speechStateLock) {
                        lastSpeechTranscript = trimmedText
                        reference = activeSpeechReference
                    }
                    val score = scoreSpeechAccuracy(reference, trimmedText)
                    dispatchToWeb(
                        "window.__OKI_SPEECH_EVENT__ && window.__OKI_SPEECH_EVENT__(${
                            JSONObject()
                                .put("type", "partial")
                                .put("transcript", trimmedText)
                                .put("score", score)
                                .put("similarityScore", score)
                                .put("isFinal", false)
                        });",
                    )
                }
            },
            onStatus = { status -> onSpeechEvaluateResult(this, status) },
            onActiveChanged = { active -> onSpeechEvaluateDone(active) },
        )
        cloudAsrSpeechSession = session
        // If start throws, the active request and the session are cleared and the page gets
        // ASR_START_FAILED; otherwise it is told listening is on.
        val startResult = runCatching { session.start() }
        if (startResult.isFailure) {
            synchronized(speechStateLock) {
                activeSpeechRequestId = null
            }
            cloudAsrSpeechSession = null
            replySuccess(
                requestId,
                JSONObject()
                    .put("ok", false)
                    .put("errorCode", "ASR_START_FAILED"),
            )
            return
        }
        replySuccess(
            requestId,
            JSONObject()
                .put("ok", true)
                .put("listening", true)
                .put("status", "listening")
                .put("language", language),
        )
    }

    /**
     * Only statuses that contain one of the fixed failure markers, or "error" in any case, end the
     * run; every other status is ignored. On failure the active request is cleared, any pending
     * stop id is taken, and a final event goes to the page.
     */
    private fun onSpeechEvaluateResult(bridge: AndroidWorldWebBridge, status: String?) {
            val pendingStop: String?
            val transcript: String
            val reference: String
            // Transcript and reference are taken under the lock together with the pending stop id,
            // so the scoring below sees the state of one moment.
            if ((status != null) && (status.contains("\u5931\u8d25") || status.contains("\u4e0d\u53ef\u7528") || status.contains("\u8d85\u65f6") || status.contains("\u4e2d\u65ad") || status.contains("\u9519\u8bef") || status.contains("\u65ad\u5f00") || status.contains("error", true))) {
                    synchronized(bridge.speechStateLock) {
                            bridge.activeSpeechRequestId = null
                            pendingStop = bridge.pendingStopSpeechRequestId
                            bridge.pendingStopSpeechRequestId = null
                            val transcriptLocal = bridge.lastSpeechTranscript
                            val referenceLocal = bridge.activeSpeechReference
                            transcript = transcriptLocal
                            reference = referenceLocal
                    }

                    // A run that heard something is reported as type result with ok true; one that
                    // heard nothing as type error. The raw status is the errorCode either way.
                    val score = bridge.scoreSpeechAccuracy(
                            /* reference = */ reference,
                            /* spoken = */ transcript
                    )
                    val payload = JSONObject()
                            .put("type", if (transcript.isNotEmpty()) "result" else "error")
                            .put("ok", transcript.isNotEmpty())
                            .put("transcript", transcript)
                            .put("score", score)
                            .put("similarityScore", score)
                            .put("errorCode", status)
                            .put("isFinal", true)
                    bridge.dispatchToWeb(
                            "window.__OKI_SPEECH_EVENT__ && window.__OKI_SPEECH_EVENT__($payload);",
                    )

                    if (pendingStop != null) {
                            bridge.replySuccess(pendingStop, payload)
                    }
            }
    }

    private fun onSpeechEvaluateDone(active: Boolean) {
            // Intentionally ignored.
    }

    /**
     * Records the stop request, stops the session on the main thread, then 320 ms later destroys
     * it and sends a final result with whatever transcript has arrived; the delay lets results
     * that arrive after stop() update the transcript first.
     */
    private fun handleStopSpeechEvaluate(requestId: String, ) {
            synchronized(speechStateLock) {
                    pendingStopSpeechRequestId = requestId
            }
            mainHandler.post mainHandler@ {
                    runCatching { cloudAsrSpeechSession?.stop() }
                    // The delayed step always reports ok and stopped, with score 0 when nothing
                    // was heard.
                    mainHandler.postDelayed(
                            {
                                    runCatching { cloudAsrSpeechSession?.destroy() }
                                    cloudAsrSpeechSession = null

                                    val pendingRequestId: String
                                    val transcript: String
                                    val reference: String
                                    synchronized(speechStateLock) {
                                            // A stop id recorded under the lock is used when
                                            // present, else this call's own request id.
                                            pendingRequestId = pendingStopSpeechRequestId ?: requestId
                                            pendingStopSpeechRequestId = null
                                            activeSpeechRequestId = null
                                            transcript = lastSpeechTranscript
                                            reference = activeSpeechReference
                                    }
                                    val score = scoreSpeechAccuracy(
                                            reference = reference,
                                            spoken = transcript,
                                    )
                                    val payload = JSONObject()
                                            .put("type", "result")
                                            .put("ok", true)
                                            .put("stopped", true)
                                            .put("transcript", transcript)
                                            .put("score", score)
                                            .put("similarityScore", score)
                                            .put("isFinal", true)
                                    dispatchToWeb(
                                            "window.__OKI_SPEECH_EVENT__ && window.__OKI_SPEECH_EVENT__($payload);",
                                    )
                                    replySuccess(pendingRequestId, payload)
                            },
                            320L,
                    )
            }
    }



    /**
     * Can be called again after cleanup: player and temp file are nulled after releasing and
     * deleting them, so a second call does nothing. It is also each playback's completion
     * listener, so the temp file is deleted when audio ends.
     */
    private fun stopDialectAudio() {
            runCatching {
                    dialectMediaPlayer?.stop()
                    dialectMediaPlayer?.release()
            }
            dialectMediaPlayer = null
            // File deletion errors are ignored.
            activeDialectTempFile?.let { file ->
                    runCatching { file.delete() }
            }
            activeDialectTempFile = null
    }

    /**
     * Speaks text with the device TTS engine, creating it on first use. responded keeps the
     * request to a single answer from this method although success, failure and cancel paths run
     * in different callbacks. onUnavailableFallback runs on a worker when the engine cannot be
     * created, init fails, no language is available or speak fails; without it those cases reply
     * an error, except unsupported languages, which still go on to speak.
     */
    private fun speakViaSystemTts(
            requestId: String,
            text: String,
            preferredLocale: Locale,
            dialectLabel: String,
            expectedGeneration: Long = ttsGeneration.get(),
            onUnavailableFallback: (() -> Unit)? = null,
    ) {
            // A stop or newer request since this one was queued cancels it before anything is
            // touched.
            if (expectedGeneration != ttsGeneration.get()) {
                    replySuccess(
                            requestId,
                            JSONObject().put("ok", false).put("cancelled", true),
                    )
                    return
            }
            // Dialect playback is stopped so the two outputs do not overlap.
            stopDialectAudio()
            val responded = AtomicBoolean(false)

            // The generation is checked again so a fallback does not start after a stop.
            fun reportUnavailableOrFallback(reason: String) {
                    if (responded.compareAndSet(false, true)) {
                            if (expectedGeneration != ttsGeneration.get()) {
                                    replySuccess(
                                            requestId,
                                            JSONObject().put("ok", false).put("cancelled", true),
                                    )
                                    return
                            }
                            if (onUnavailableFallback != null) {
                                    workerExecutor.execute {
                                            onUnavailableFallback.invoke()
                                    }
                            } else {
                                    replyError(requestId, reason)
                            }
                    }
            }

            // When the requested locale is unsupported or lacks data, Locale.CHINA is tried for a
            // zh request and Locale.US otherwise. Example: Locale.SIMPLIFIED_CHINESE on an engine
            // without Chinese data tries Locale.CHINA.
            fun speakWith(engine: TextToSpeech, reqId: String, speakText: String, locale: Locale, generation: Long) {
                    if (generation != ttsGeneration.get()) {
                            if (responded.compareAndSet(false, true)) {
                                    replySuccess(reqId, JSONObject().put("ok", false).put("cancelled", true))
                            }
                            return
                    }
                    // A throwing setLanguage counts as not supported.
                    val langResult = runCatching { engine.setLanguage(locale) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
                    if (langResult == TextToSpeech.LANG_NOT_SUPPORTED || langResult == TextToSpeech.LANG_MISSING_DATA) {
                            val fallbackLocale = if (locale.language.equals("zh", ignoreCase = true)) Locale.CHINA else Locale.US
                            val fallbackResult = runCatching { engine.setLanguage(fallbackLocale) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
                            if (fallbackResult == TextToSpeech.LANG_NOT_SUPPORTED || fallbackResult == TextToSpeech.LANG_MISSING_DATA) {
                                    if (onUnavailableFallback != null) {
                                            reportUnavailableOrFallback("system_tts_lang_not_supported")
                                            return
                                    }
                            }
                    }
                    // QUEUE_FLUSH below drops anything the engine was still saying; the utterance
                    // id is built from the current milliseconds.
                    val utteranceId = "oki-tts-${System.currentTimeMillis()}"
                    val speakResult = runCatching {
                            engine.speak(speakText, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
                    }.getOrDefault(TextToSpeech.ERROR)
                    if (speakResult == TextToSpeech.ERROR) {
                            reportUnavailableOrFallback("system_tts_speak_failed")
                            return
                    }
                    // The reply reports zh-CN or en-US from the requested locale, not from any
                    // fallback locale.
                    if (responded.compareAndSet(false, true)) {
                            replySuccess(
                                    reqId,
                                    JSONObject()
                                            .put("ok", true)
                                            .put("speaking", true)
                                            .put("played", true)
                                            .put("mode", "device_tts")
                                            .put("dialect", dialectLabel)
                                            .put("language", if (locale.language.equals("zh", ignoreCase = true)) "zh-CN" else "en-US"),
                            )
                    }
            }

            mainHandler.post {
                    if (expectedGeneration != ttsGeneration.get()) {
                            if (responded.compareAndSet(false, true)) {
                                    replySuccess(
                                            requestId,
                                            JSONObject().put("ok", false).put("cancelled", true),
                                    )
                            }
                            return@post
                    }
                    // Three engine states: none yet (create it and park the request), ready (speak
                    // now), created but still initialising (park and reply at once).
                    val engine = tts
                    if (engine == null) {
                            pendingTtsUtterance = PendingTtsRequest(
                                    requestId = requestId,
                                    text = text,
                                    locale = preferredLocale,
                                    generation = expectedGeneration,
                            )
                            ttsReady = false
                            val created = runCatching {
                                    // The init callback may run on another thread, so its work is
                                    // posted to the main handler; by then this post has assigned
                                    // tts, so instance is the new engine unless creation was
                                    // undone.
                                    TextToSpeech(context.applicationContext) { initStatus ->
                                            mainHandler.post {
                                                    val instance = tts
                                                    if (initStatus != TextToSpeech.SUCCESS || instance == null) {
                                                            ttsReady = false
                                                            tts = null
                                                            pendingTtsUtterance = null
                                                            reportUnavailableOrFallback("system_tts_init_failed")
                                                            return@post
                                                    }
                                                    ttsReady = true
                                                    val pending = pendingTtsUtterance
                                                    pendingTtsUtterance = null
                                                    if (pending != null) {
                                                            // If a newer request replaced the parked one, the
                                                            // request that created the engine is answered as
                                                            // cancelled, and the newest parked request is spoken
                                                            // with its own generation.
                                                            if (pending.requestId != requestId && responded.compareAndSet(false, true)) {
                                                                    replySuccess(
                                                                            requestId,
                                                                            JSONObject().put("ok", false).put("cancelled", true),
                                                                    )
                                                            }
                                                            speakWith(
                                                                    engine = instance,
                                                                    reqId = pending.requestId,
                                                                    speakText = pending.text,
                                                                    locale = pending.locale,
                                                                    generation = pending.generation,
                                                            )
                                                    }
                                            }
                                    }
                            }.getOrNull()
                            // Constructor failure clears the parked request and goes to fallback
                            // or error.
                            if (created == null) {
                                    pendingTtsUtterance = null
                                    reportUnavailableOrFallback("system_tts_create_failed")
                                    return@post
                            }
                            tts = created
                            // Any container's speech.stopSpeak reaches it; in the call sheet it speaks for the call.
                            AndroidWebContainerTextToSpeech.engine = created
                            // In the call sheet the same engine is also given to the voice-call
                            // TTS holder, so stopping the call's speech stops this engine too.
                            if (inVoiceCallSheet) AndroidVoiceCallTTSEngine.engine = created
                            return@post
                    }

                    // A ready engine speaks right away.
                    if (ttsReady) {
                            speakWith(engine, requestId, text, preferredLocale, expectedGeneration)
                            return@post
                    }

                    // The engine exists but is not ready: the request is parked, replacing any
                    // older one, and the page is told speaking at once; the init callback speaks
                    // it later, or reports an error if init fails and this request has not been
                    // answered.
                    pendingTtsUtterance = PendingTtsRequest(
                            requestId = requestId,
                            text = text,
                            locale = preferredLocale,
                            generation = expectedGeneration,
                    )
                    if (responded.compareAndSet(false, true)) {
                            replySuccess(
                                    requestId,
                                    JSONObject()
                                            .put("ok", true)
                                            .put("speaking", true)
                                            .put("played", true)
                                            .put("mode", "device_tts")
                                            .put("dialect", dialectLabel)
                                            .put("language", if (preferredLocale.language.equals("zh", ignoreCase = true)) "zh-CN" else "en-US"),
                            )
                    }
            }
    }

    /**
     * Chooses an output path: English goes to device TTS with backend TTS as fallback; everything
     * else goes to backend dialect TTS, with device TTS as fallback only for Mandarin.
     */
    private fun handleSynthesizeDialect(requestId: String, pkgId: String, payload: JSONObject, isSpeechSpeak: Boolean = false) {
            val text = payload.optString("text").trim()
            if (text.isEmpty()) {
                    replyError(requestId, "missing_text")
                    return
            }
            // Each speak request increments the generation first, which cancels any earlier speech
            // still in progress.
            val expectedGeneration = ttsGeneration.incrementAndGet()
            val dialectRaw = payload.optString("dialect").trim().ifBlank {
                    payload.optString("dialectCode").trim()
            }
            val langRaw = payload.optString("language").trim().ifBlank {
                    payload.optString("lang").trim().ifBlank {
                            payload.optString("locale").trim()
                    }
            }
            // With no dialect, the language decides: "en-GB" gives en-US, "zh-TW" gives mandarin;
            // with neither, speech.speak gives mandarin and the dialect actions give yue.
            val effectiveDialect = dialectRaw.ifBlank {
                    when {
                            langRaw.startsWith("en", ignoreCase = true) || langRaw.equals("english", ignoreCase = true) -> "en-US"
                            langRaw.startsWith("zh", ignoreCase = true) -> "mandarin"
                            isSpeechSpeak -> "mandarin"
                            else -> "yue"
                    }
            }

            // English is chosen by either the dialect or the language, so a dialect of yue with
            // language en still uses English device TTS.
            if (effectiveDialect.startsWith("en", ignoreCase = true) || effectiveDialect.equals("english", ignoreCase = true) || 
                    langRaw.startsWith("en", ignoreCase = true) || langRaw.equals("english", ignoreCase = true)) {
                    speakViaSystemTts(
                            requestId,
                            text,
                            Locale.US,
                            "en-US",
                            expectedGeneration,
                            onUnavailableFallback = {
                                    // When English system TTS is unavailable, fall back to backend cloud TTS in a background thread.
                                    synthesizeAndPlayViaBackendDialectTts(
                                            requestId,
                                            pkgId,
                                            text,
                                            "en-US",
                                            expectedGeneration,
                                            allowScopeBypassForSystemTtsFallback = true,
                                    )
                            },
                    )
                    return
            }

            // Mandarin requests, and every speech.speak request, may call the backend without the
            // dialect:tts scope.
            val isMandarin = effectiveDialect.equals("mandarin", ignoreCase = true) || effectiveDialect.startsWith("zh", ignoreCase = true) || langRaw.startsWith("zh", ignoreCase = true)
            val allowScopeBypass = isSpeechSpeak || isMandarin

            synthesizeAndPlayViaBackendDialectTts(
                    requestId,
                    pkgId,
                    text,
                    effectiveDialect,
                    expectedGeneration,
                    allowScopeBypassForSystemTtsFallback = allowScopeBypass,
                    onFallbackToSystemTts = if (isMandarin) {
                            {
                                    speakViaSystemTts(
                                            requestId,
                                            text,
                                            Locale.SIMPLIFIED_CHINESE,
                                            effectiveDialect,
                                            expectedGeneration,
                                    )
                            }
                    } else {
                            null
                    },
            )
    }

    /**
     * Posts text and dialect to the synthesis endpoints in turn, takes the first audio returned,
     * plays it and then replies; it runs synchronously on the calling worker thread.
     */
    private fun synthesizeAndPlayViaBackendDialectTts(
        requestId: String,
        pkgId: String,
        text: String,
        dialect: String,
        expectedGeneration: Long = ttsGeneration.get(),
        allowScopeBypassForSystemTtsFallback: Boolean = false,
        onFallbackToSystemTts: (() -> Unit)? = null,
    ) {
        // Without a bypass and without the dialect:tts scope for this package, the backend is not
        // called: the fallback runs, or the page gets backend_scope_denied:dialect:tts.
        if (!allowScopeBypassForSystemTtsFallback && "dialect:tts" !in cache.resolvedBackendScopes(pkgId)) {
            if (onFallbackToSystemTts != null) {
                onFallbackToSystemTts()
            } else {
                replyError(requestId, "backend_scope_denied:dialect:tts")
            }
            return
        }
        val baseUrl = AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd('/')
        val token = runCatching {
            val auth = AndroidDeviceAuthPersistence(context)
            val cached = auth.cachedToken(System.currentTimeMillis() / 1000.0)
            cached ?: auth.renewalToken()
        }.getOrNull()
        // The dialect is sent under both dialectCode and dialect; profileId is included only when
        // set.
        val body = JSONObject()
            .put("text", text)
            .put("dialectCode", dialect)
            .put("dialect", dialect)
        profileId.takeIf { it.isNotBlank() }?.let { body.put("profileId", it) }
        val candidates = listOf(
            "/v1/little-world/dialect/synthesize",
            "/v1/little-world/tts/dialect",
        )
        var resolvedAudioUrl: String? = null
        var lastFailure: String? = null
        // Calls that can fall back to system TTS use the bridge client; plain dialect:tts calls use the long client.
        val synthesizeClient = if (onFallbackToSystemTts != null) bridgeHttpClient else longHttpClient
        // Each step yields audio URL, error text and status code; a network exception gives code
        // 0.
        for (path in candidates) {
            val reqBuilder = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val req = Request.Builder()
                .url("$baseUrl$path")
                .post(reqBuilder)
                .header("x-oki-container-package-id", pkgId)
            if (!token.isNullOrBlank()) {
                req.header("x-oki-device-token", token)
            }
            val step = runCatching {
                synthesizeClient.newCall(req.build()).execute().use { response ->
                    val rawBody = response.body.string()
                    val parsed = runCatching { JSONObject(rawBody) }.getOrNull()
                    if (!response.isSuccessful) {
                        val err = parsed?.optJSONObject("error")?.optString("message")
                            ?.ifBlank { null }
                            ?: parsed?.optString("message")?.ifBlank { null }
                            ?: parsed?.optString("error")?.takeIf { it.isNotBlank() && !it.startsWith("{") }
                            ?: "dialect_tts_http_${response.code}"
                        return@use Triple<String?, String?, Int>(null, err, response.code)
                    }
                    val audioUrl = parsed?.optString("audioUrl")?.trim().orEmpty()
                    val audioBase64 = parsed?.optString("audioBase64")?.trim().orEmpty()
                    // http, https and data URLs are used as given, a root-relative URL is appended
                    // to the base, and bare base64 is wrapped as an audio/mpeg data URL. Example:
                    // "/media/a.mp3" becomes the base followed by /media/a.mp3.
                    val resolved = when {
                        audioUrl.startsWith("https://") || audioUrl.startsWith("http://") || audioUrl.startsWith("data:") -> audioUrl
                        audioUrl.startsWith("/") -> "$baseUrl$audioUrl"
                        audioBase64.isNotEmpty() -> "data:audio/mpeg;base64,$audioBase64"
                        else -> null
                    }
                    if (resolved == null) {
                        return@use Triple<String?, String?, Int>(null, "dialect_tts_empty_audio", response.code)
                    }
                    Triple<String?, String?, Int>(resolved, null, response.code)
                }
            }.getOrElse { error ->
                Triple<String?, String?, Int>(null, error.message ?: "dialect_tts_network_error", 0)
            }
            if (step.first != null) {
                resolvedAudioUrl = step.first
                break
            }
            lastFailure = step.second
            // Only a 404 moves on to the next endpoint; any other failure stops the search.
            if (step.third != 404) {
                break
            }
        }
        // The generation is checked after the network calls and before playback, so a stop during
        // synthesis replies cancelled instead of playing.
        if (expectedGeneration != ttsGeneration.get()) {
            replySuccess(requestId, JSONObject().put("ok", false).put("cancelled", true))
            return
        }
        if (resolvedAudioUrl == null) {
            if (onFallbackToSystemTts != null) {
                onFallbackToSystemTts()
            } else {
                replyError(requestId, lastFailure ?: "dialect_tts_failed")
            }
            return
        }
        // Playback failure goes to the system TTS fallback when there is one; playDialectAudioUrl
        // returns false both for failures and for cancellation.
        val played = playDialectAudioUrl(resolvedAudioUrl!!, token, pkgId, expectedGeneration)
        if (!played) {
            if (onFallbackToSystemTts != null) {
                onFallbackToSystemTts()
            } else {
                replyError(requestId, "dialect_audio_playback_failed")
            }
            return
        }
        replySuccess(
            requestId,
            JSONObject()
                .put("ok", true)
                .put("speaking", true)
                .put("audioUrl", resolvedAudioUrl)
                .put("played", true)
                .put("mode", "backend_dialect_tts"),
        )
    }

    /**
     * Returns true once playback has started. Data URLs and http(s) URLs are written to a temp mp3
     * in cacheDir and played from that file; anything else is given to MediaPlayer as is. The
     * generation is checked before starting, after a download and before preparing, and a stale
     * request releases the player and returns false.
     */
    private fun playDialectAudioUrl(
        source: String,
        token: String? = null,
        pkgId: String = defaultPackageId,
        expectedGeneration: Long = ttsGeneration.get(),
    ): Boolean {
        if (expectedGeneration != ttsGeneration.get()) return false
        stopDialectAudio()
        // A new player is created for each call, after any earlier playback has been stopped.
        val mediaPlayer = MediaPlayer()
        val result = runCatching {
            when {
                source.startsWith("data:", ignoreCase = true) && source.contains(",") -> {
                    val base64 = source.substringAfter(",")
                    val bytes = Base64.getDecoder().decode(base64)
                    val tempFile = File.createTempFile("oki-dialect-", ".mp3", context.cacheDir)
                    tempFile.writeBytes(bytes)
                    // The temp file is recorded so stopDialectAudio deletes it when playback ends
                    // or is stopped.
                    activeDialectTempFile = tempFile
                    mediaPlayer.setDataSource(tempFile.absolutePath)
                }
                source.startsWith("https://", ignoreCase = true) || source.startsWith("http://", ignoreCase = true) -> {
                    val reqBuilder = Request.Builder()
                        .url(source)
                        .get()
                        .header("x-oki-container-package-id", pkgId)
                    if (!token.isNullOrBlank()) {
                        reqBuilder.header("x-oki-device-token", token)
                    }
                    val bytes = longHttpClient.newCall(reqBuilder.build()).execute().use { response ->
                        if (!response.isSuccessful) throw IllegalStateException("dialect_media_http_${response.code}")
                        response.body.bytes()
                    }
                    if (bytes.isEmpty()) throw IllegalStateException("dialect_media_empty")
                    // A stop during the download is noticed before any temp file is written.
                    if (expectedGeneration != ttsGeneration.get()) {
                        mediaPlayer.release()
                        return false
                    }
                    val tempFile = File.createTempFile("oki-dialect-", ".mp3", context.cacheDir)
                    tempFile.writeBytes(bytes)
                    activeDialectTempFile = tempFile
                    mediaPlayer.setDataSource(tempFile.absolutePath)
                }
                else -> mediaPlayer.setDataSource(source)
            }
            if (expectedGeneration != ttsGeneration.get()) {
                mediaPlayer.release()
                return false
            }
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            // On completion the player is released and the temp file deleted.
            mediaPlayer.setOnCompletionListener { stopDialectAudio() }
            // prepare() blocks until the media is ready, which is why this runs on a worker
            // thread.
            mediaPlayer.prepare()
            mediaPlayer.start()
            dialectMediaPlayer = mediaPlayer
            return true
        }.getOrElse {
            runCatching { mediaPlayer.release() }
            stopDialectAudio()
            return false
        }
        return result
    }

    /**
     * Coordinates are used only when both keys are present and numeric; otherwise both are null
     * and the city text (query, else city) is sent.
     */
    private fun handleWeatherForecast(requestId: String, payload: JSONObject) {
        val latitude = payload.takeIf { it.has("latitude") && it.has("longitude") }
            ?.optDouble("latitude", Double.NaN)
            ?.takeIf { !it.isNaN() }
        val longitude = payload.takeIf { it.has("latitude") && it.has("longitude") }
            ?.optDouble("longitude", Double.NaN)
            ?.takeIf { !it.isNaN() }
        // The reply is built in the success callback and errors go to replyError with the
        // service's message.
        val cityName = payload.optString("query").ifBlank { payload.optString("city") }.trim()
        AndroidWeatherService.fetchDetailedForecast(
            cityName,
            latitude,
            longitude,
            { forecast ->
                val hourly = JSONArray().apply {
                    forecast.hourly.forEach { point ->
                        put(
                            JSONObject()
                                .put("timeLabel", point.timeLabel)
                                .put("temperature", point.temperature)
                                .put("weatherCode", point.weatherCode)
                                .put("precipitationProbability", point.precipitationProbability),
                        )
                    }
                }
                val daily = JSONArray().apply {
                    forecast.daily.forEach { point ->
                        put(
                            JSONObject()
                                .put("dateLabel", point.dateLabel)
                                .put("dayLabel", point.dayLabel)
                                .put("weatherCode", point.weatherCode)
                                .put("weatherDescription", point.weatherDescription)
                                .put("minTemperature", point.minTemperature)
                                .put("maxTemperature", point.maxTemperature)
                                .put("precipitationProbability", point.precipitationProbability),
                        )
                    }
                }
                // Missing min and max fall back to the current temperature minus 3 and plus 4: 20
                // degrees with no range reports 17 and 24; missing precipitation and UV index
                // report 0.
                replySuccess(
                    requestId,
                    JSONObject()
                        .put("cityName", forecast.cityName)
                        .put("displayName", forecast.displayName)
                        .put("temperature", forecast.temperature)
                        .put("apparentTemperature", forecast.apparentTemperature)
                        .put("weatherCode", forecast.weatherCode)
                        .put("weatherDescription", forecast.weatherDescription)
                        .put("humidity", forecast.humidity)
                        .put("windSpeed", forecast.windSpeed)
                        .put("minTemperature", forecast.minTemperature ?: (forecast.temperature - 3.0))
                        .put("maxTemperature", forecast.maxTemperature ?: (forecast.temperature + 4.0))
                        .put("precipitationProbability", forecast.precipitationProbability ?: 0)
                        .put("uvIndexMax", forecast.uvIndexMax ?: 0)
                        .put("hourly", hourly)
                        .put("daily", daily),
                )
            },
            { errMsg ->
                replyError(requestId, errMsg)
            },
        )
    }


    /**
     * 真机定位：优先 Android [LocationManager] 取设备坐标，再用本机 [Geocoder] 做反向地理编码取城市与区县。
     * 失败时回退 IP 定位（出口 IP，非 GPS），再回退本地缓存或仅坐标。
     */
    @SuppressLint("MissingPermission")
    private fun fetchFreshLocationBlocking(): JSONObject {
        // The preference file name is shared with resolveCurrentLocation and the companion
        // constants.
        val locationPrefs = context.getSharedPreferences("oki.web.location.cache.v1", Context.MODE_PRIVATE)
        val permCoarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Either coarse or fine permission allows reading device locations.
        val hasSystemPermission = permCoarse || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val systemLocation = if (!hasSystemPermission) {
            null
        } else {
            val lm: LocationManager? = context.getSystemService(LocationManager::class.java)
            runCatching {
                // Takes the newest last-known fix among the network, GPS and passive providers; no
                // new fix is requested, so the result may be old or absent.
                listOf(
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.GPS_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER,
                ).mapNotNull { provider ->
                    runCatching { lm?.getLastKnownLocation(provider) }.getOrNull()
                }.maxByOrNull { it.time }
            }.getOrNull()
        }
        val latitude = systemLocation?.latitude
        val longitude = systemLocation?.longitude
        val gpsResult = if (systemLocation != null) {
            // Only the first result of a Chinese-locale reverse lookup is used; failures leave no
            // address.
            val addr = runCatching {
                @Suppress("DEPRECATION")
                Geocoder(context, Locale.CHINA).getFromLocation(
                    systemLocation.latitude,
                    systemLocation.longitude,
                    1,
                )?.firstOrNull()
            }.getOrNull()
            // City comes from locality, or adminArea when locality is blank; district from
            // subLocality.
            val city = addr?.locality?.ifBlank { addr?.adminArea }?.trim().orEmpty()
            val district = addr?.subLocality.orEmpty().trim()
            if (city.isNotEmpty()) {
                // shortArea is the district when known, else the city; display joins city and
                // district without repeats, so city A with district B gives "A B".
                val shortA = if (district.isNotBlank()) district else city
                val display = listOf(city, district).filter { it.isNotBlank() }.distinct().joinToString(" ")
                JSONObject()
                    .put("available", true)
                    .put("source", "gps")
                    .put("display", display)
                    .put("shortArea", shortA)
                    .put("city", city)
                    .put("district", district)
                    .put("latitude", systemLocation.latitude)
                    .put("longitude", systemLocation.longitude)
            } else {
                null
            }
        } else {
            null
        }
        if (gpsResult != null) {
            saveLocationCache(locationPrefs, gpsResult)
            return gpsResult
        }
        // IP lookup uses 3 s timeouts and a separate raw client. When the device had coordinates
        // they are kept and the source is gps_ip; otherwise the IP service's coordinates are used.
        val ipResult = runCatching {
            val request = Request.Builder().url("https://ipwho.is/?lang=zh-CN").get().build()
            val client = AndroidHttpClientFactory.newExternalRawClientBuilder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val json = JSONObject(response.body!!.string())
                if (!json.optBoolean("success", false)) return@use null
                val cityRaw = json.optString("city").trim()
                val regionRaw = json.optString("region").trim()
                val city = cityRaw.ifBlank { regionRaw }
                if (city.isEmpty()) return@use null
                val district = ""
                val display = listOf(regionRaw, city).filter { it.isNotBlank() }.distinct().joinToString(" ")
                // display joins region and city without repeats, and district is always empty for
                // IP results.
                JSONObject()
                    .put("available", true)
                    .put("source", if (latitude != null) "gps_ip" else "ip")
                    .put("display", display)
                    .put("shortArea", city)
                    .put("city", city)
                    .put("district", district)
                    .put("latitude", latitude ?: json.optDouble("latitude"))
                    .put("longitude", longitude ?: json.optDouble("longitude"))
            }
        }.getOrNull()
        if (ipResult != null) {
            saveLocationCache(locationPrefs, ipResult)
            return ipResult
        }
        // A cached city is reused, with its coordinates replaced by device coordinates when those
        // exist.
        val cached = loadLocationCache(locationPrefs)
        if (cached != null && cached.optString("city").isNotBlank()) {
            if (latitude != null && longitude != null) {
                cached.put("latitude", latitude).put("longitude", longitude)
            }
            return cached
        }
        // Coordinates without any place name are reported under a generic current-location label.
        if (latitude != null && longitude != null) {
            return JSONObject()
                .put("available", true)
                .put("source", "gps_coords")
                .put("display", "当前位置")
                .put("shortArea", "当前位置")
                .put("city", "")
                .put("latitude", latitude)
                .put("longitude", longitude)
        }
        // Nothing found: available is false and all names are empty.
        return JSONObject()
            .put("available", false)
            .put("display", "")
            .put("shortArea", "")
            .put("city", "")
    }

    /**
     * Updates the shared snapshot and timestamp, then writes both to preferences with apply(),
     * which finishes asynchronously.
     */
    private fun saveLocationCache(prefs: SharedPreferences, json: JSONObject) {
        val now = System.currentTimeMillis()
        cachedLocationSnapshot = json
        cachedLocationTimestampMs = now
        prefs.edit()
            .putString("last_location_json", json.toString())
            .putLong("last_location_ts", now)
            .apply()
    }

    /**
     * The in-memory snapshot is returned first; otherwise the stored JSON and timestamp are loaded
     * into memory. Callers always get a copy.
     */
    private fun loadLocationCache(prefs: SharedPreferences): JSONObject? {
        cachedLocationSnapshot?.let { return JSONObject(it.toString()) }
        val raw = prefs.getString("last_location_json", null) ?: return null
        val ts = prefs.getLong("last_location_ts", 0L)
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        cachedLocationSnapshot = json
        cachedLocationTimestampMs = ts
        return JSONObject(json.toString())
    }

    /**
     * Cached results are returned without a lookup while younger than 15 minutes. Example: an
     * entry 3 minutes old is returned and a background refresh queued; one 20 minutes old, or one
     * without a city, causes a blocking fresh lookup.
     */
    private fun resolveCurrentLocation(): JSONObject {
        val locationPrefs = context.getSharedPreferences("oki.web.location.cache.v1", Context.MODE_PRIVATE)
        val cached = loadLocationCache(locationPrefs)
        val now = System.currentTimeMillis()
        val stale = now - cachedLocationTimestampMs

        // Cache is served for up to 15 minutes; after 2 minutes it is refreshed in the background.
        if (cached != null && cached.optString("city").isNotBlank()) {
            // The background refresh saves its result through saveLocationCache, so only later
            // calls see it.
            if (stale < 900_000L) {
                if (stale > 120_000L && !locationRefreshInFlight) {
                    locationRefreshInFlight = true
                    workerExecutor.execute {
                        try {
                            fetchFreshLocationBlocking()
                        } finally {
                            locationRefreshInFlight = false
                        }
                    }
                }
                return cached
            }
        }

        return fetchFreshLocationBlocking()
    }

    /**
     * Shows dialogs only when the context is a live Activity; otherwise, and when the dialog is
     * dismissed by back or outside touch, the page gets cancelled with index -1.
     */
    private fun handleNativeModalDialog(requestId: String, action: String, payload: JSONObject) {
        val title = payload.optString("title", "提示")
        val message = payload.optString("message", "")
        mainHandler.post {
            // Dialogs need an Activity window, so an application context is treated like a closed
            // screen.
            val activity = context as? Activity
            if (activity == null || activity.isFinishing) {
                replySuccess(requestId, JSONObject().put("confirmed", false).put("cancelled", true).put("index", -1))
                return@post
            }
            when (action) {
                "ui.actionSheet" -> {
                    val options = payload.optJSONArray("options") ?: JSONArray()
                    // Each object option's value is its value field, else its id; plain string
                    // options have no value.
                    val values = Array<String?>(options.length()) { null }
                    // Labels try label, title, text and name, then a numbered default starting at
                    // 1; plain string options are their own label.
                    val labels = Array(options.length()) { index ->
                        val o = options.optJSONObject(index)
                        if (o != null) {
                            values[index] = o.optString("value").takeIf { it.isNotBlank() }
                                ?: o.optString("id").takeIf { it.isNotBlank() }
                            val text = o.optString("label").ifBlank { o.optString("title") }
                                .ifBlank { o.optString("text") }
                                .ifBlank { o.optString("name") }
                                .ifBlank { "选项 ${index + 1}" }
                            text
                        } else {
                            options.optString(index)
                        }
                    }
                    // A choice replies with index, label and value when known, without a confirmed
                    // field.
                    AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setItems(labels) { _, index ->
                            val payload = JSONObject()
                                .put("index", index)
                                .put("label", labels[index])
                            values.getOrNull(index)?.let { payload.put("value", it) }
                            replySuccess(
                                requestId,
                                payload,
                            )
                        }
                        .setOnCancelListener {
                            replySuccess(requestId, JSONObject().put("confirmed", false).put("cancelled", true).put("index", -1))
                        }
                        .show()
                }
                "ui.confirm" -> {
                    // Confirm replies index 0 and cancel index 1, both with confirmed and
                    // cancelled set.
                    val confirmText = payload.optString("confirmText", "确认")
                    val cancelText = payload.optString("cancelText", "取消")
                    AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(confirmText) { _, _ ->
                            replySuccess(requestId, JSONObject().put("confirmed", true).put("cancelled", false).put("index", 0))
                        }
                        .setNegativeButton(cancelText) { _, _ ->
                            replySuccess(requestId, JSONObject().put("confirmed", false).put("cancelled", true).put("index", 1))
                        }
                        .setOnCancelListener {
                            replySuccess(requestId, JSONObject().put("confirmed", false).put("cancelled", true).put("index", -1))
                        }
                        .show()
                }
                else -> {
                    // ui.alert, and any other action routed here, shows a single button that
                    // replies confirmed.
                    AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("好") { _, _ ->
                            replySuccess(requestId, JSONObject().put("confirmed", true).put("cancelled", false))
                        }
                        .setOnCancelListener {
                            replySuccess(requestId, JSONObject().put("confirmed", false).put("cancelled", true).put("index", -1))
                        }
                        .show()
                }
            }
        }
    }

    /**
     * Posts the toggle synchronously with both id spellings and the profile; the device token is
     * added when available, and every failure is ignored.
     */
    private fun syncStorefrontToggleRemote(capabilityId: String, enabled: Boolean) {
        val baseUrl = AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd(*charArrayOf())
        val deviceToken = runCatching {
            val persistence = AndroidDeviceAuthPersistence(context)
            persistence.cachedToken(System.currentTimeMillis() / 1000.0)
                ?: persistence.renewalToken()
        }.getOrNull()
        // Unlike handleHttpRequest, no package-id header is sent with this request.
        val body = JSONObject()
            .put("profileId", profileId)
            .put("capability_id", capabilityId)
            .put("capabilityId", capabilityId)
            .put("enabled", enabled)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url("$baseUrl/v1/little-world/storefront/toggle")
            .post(body)
            .apply {
                if (!deviceToken.isNullOrBlank()) {
                    header("x-oki-device-token", deviceToken)
                }
            }
            .build()
        runCatching {
            bridgeHttpClient.newCall(request).execute().use { }
        }
    }

    /**
     * Runs on the calling worker thread: the request is sent and its response closed before
     * returning, and failures are ignored.
     */
    private fun sendTelemetryAsync(pkgId: String, payload: JSONObject) {
        val baseUrl = AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd(*charArrayOf())
        val deviceToken = runCatching {
            val persistence = AndroidDeviceAuthPersistence(context)
            persistence.cachedToken(System.currentTimeMillis() / 1000.0)
                ?: persistence.renewalToken()
        }.getOrNull()
        val body = JSONObject()
            .put("packageId", pkgId)
            .put("profileId", profileId)
            .put("platform", "android")
            .put("event", payload)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder()
            .url("$baseUrl/v1/little-world/telemetry")
            .post(body)
            .apply {
                if (!deviceToken.isNullOrBlank()) {
                    header("x-oki-device-token", deviceToken)
                }
            }
            .build()
        runCatching {
            bridgeHttpClient.newCall(req).execute().use { }
        }
    }

    /**
     * A null result becomes JSON null; the JSON text is placed directly into the script, where it
     * is a valid JavaScript object literal.
     */
    fun replySuccess(requestId: String, result: Any?) {
        val safeResult: Any = result ?: JSONObject.NULL
        val payload = JSONObject().put("requestId", requestId).put("result", safeResult)
        dispatchToWeb("window.__OKI_WORLD_BRIDGE_CALLBACK__ && window.__OKI_WORLD_BRIDGE_CALLBACK__($payload);")
    }

    /**
     * Errors use the same callback as successes, with an error field instead of result.
     */
    fun replyError(requestId: String, error: String) {
        val payload = JSONObject().put("requestId", requestId).put("error", error)
        dispatchToWeb("window.__OKI_WORLD_BRIDGE_CALLBACK__ && window.__OKI_WORLD_BRIDGE_CALLBACK__($payload);")
    }

    /**
     * Script evaluation is posted to the main thread; any exception, such as from a WebView that
     * is already gone, is swallowed.
     */
    fun dispatchToWeb(js: String) {
        mainHandler.post {
            try {
                webView.evaluateJavascript(js, null)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Unregisters from the event bus, bumps the generation so speech in flight cancels, and stops
     * dialect audio on the calling thread. On the main thread it then destroys the recognition
     * session, clears the shared engine holders only if they still point at this bridge's engine,
     * and shuts the engine down.
     */
    fun destroy() {
        AndroidWebContainerEventBus.unregister(instanceKey)
        ttsGeneration.incrementAndGet()
        pendingTtsUtterance = null
        stopDialectAudio()
        mainHandler.post {
            try {
                cloudAsrSpeechSession?.destroy()
            } catch (_: Throwable) {
            }
            // Identity checks keep a newer bridge's engine in the shared holders from being
            // cleared.
            if (AndroidWebContainerTextToSpeech.engine === tts) AndroidWebContainerTextToSpeech.engine = null
            if (AndroidVoiceCallTTSEngine.engine === tts) AndroidVoiceCallTTSEngine.engine = null
            try {
                tts?.shutdown()
            } catch (_: Throwable) {
            }
            cloudAsrSpeechSession = null
            tts = null
        }
    }

    /**
     * Tries in order: triggerAtMs above zero, then a positive delaySeconds or durationSeconds from
     * now, then a date text, then an HH:mm clock time; returns null when none applies.
     */
    private fun parseReminderTriggerMs(payload: JSONObject): Long? {
        if (payload.has("triggerAtMs")) {
            val atMs = payload.optLong("triggerAtMs", -1L)
            if (atMs > 0L) return atMs
        }
        // A delay of 90 seconds gives now plus 90000 ms.
        val delaySeconds = when {
            payload.has("delaySeconds") -> payload.optLong("delaySeconds", -1L)
            payload.has("durationSeconds") -> payload.optLong("durationSeconds", -1L)
            else -> -1L
        }
        if (delaySeconds > 0L) {
            return System.currentTimeMillis() + delaySeconds * 1000L
        }
        // The date text comes from targetAt, triggerAt or fireAt.
        val timeText = payload.optString("targetAt").ifBlank {
            payload.optString("triggerAt")
        }.ifBlank {
            payload.optString("fireAt")
        }.trim()
        if (timeText.isNotEmpty()) {
            // The ISO pattern with X reads an explicit offset, the ISO pattern without it is read
            // as UTC, and the two space-separated patterns use the device time zone.
            val formats = listOf(
                SimpleDateFormat("", Locale.US),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") },
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            )
            // The first format that parses decides; a non-positive result falls through to "time".
            for (format in formats) {
                val parsed = runCatching { format.parse(timeText)?.time }.getOrNull() ?: continue
                if (parsed > 0L) return parsed
                break
            }
        }
        // A clock time like "09:30" is taken for today, or for tomorrow if that moment has already
        // passed: at 14:00, "09:30" gives tomorrow at 09:30.
        val clockText = payload.optString("time").trim()
        val parts = clockText.split(":")
        if (parts.size == 2) {
            val hour = parts[0].toIntOrNull()
            val minute = parts[1].toIntOrNull()
            if (hour != null && minute != null && hour in 0..23 && minute in 0..59) {
                val calendar = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                // Equal to now also moves to tomorrow, so the result is always in the future.
                if (calendar.timeInMillis <= System.currentTimeMillis()) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1)
                }
                return calendar.timeInMillis
            }
        }
        return null
    }

    /**
     * Similarity from 0 to 100 based on edit distance over the longer normalized length; either
     * text empty gives 0.
     */
    private fun scoreSpeechAccuracy(reference: String, spoken: String): Int {
        // Lower-casing uses Locale.ROOT so scores do not depend on the device language.
        fun normalize(text: String): String {
            return text
                .lowercase(Locale.ROOT)
                .replace(Regex(""), "")
        }

        val left = normalize(spoken)
        val right = normalize(reference)
        if (left.isEmpty() || right.isEmpty()) return 0
        // Two normalized texts of five characters that differ by one edit score (1 - 1/5) x 100 =
        // 80.
        val distance = levenshteinDistance(right, left)
        val denom = maxOf(right.length, left.length)
        val score = (1.0 - distance.toDouble() / denom.toDouble()) * 100.0
        return score.toInt().coerceIn(0, 100)
    }

    /**
     * Edit distance with unit costs for insert, delete and substitute, kept in two rolling rows so
     * memory grows with b's length only. Example: kitten and sitting give 3.
     */
    private fun levenshteinDistance(a: String, b: String): Int {
        if (a == b) return 0
        val aLen = a.length
        val bLen = b.length
        if (aLen == 0) return bLen
        if (bLen == 0) return aLen
        // Row zero holds 0 to bLen, the cost of building each prefix of b from nothing; after each
        // pass the rows swap, so the answer ends in prev.
        var prev = IntArray(bLen + 1) { it }
        var curr = IntArray(bLen + 1)
        for (i in 1..aLen) {
            curr[0] = i
            for (j in 1..bLen) {
                val costSub = if (a[i - 1] == b[j - 1]) 0 else 1
                curr[j] = minOf(
                    prev[j] + 1,
                    curr[j - 1] + 1,
                    prev[j - 1] + costSub
                )
            }
            val tmp = prev
            prev = curr
            curr = tmp
        }
        return prev[bLen]
    }

    /**
     * A parked speak request; it keeps the generation captured when it arrived, so a stop during
     * engine init cancels it when it is finally spoken.
     */
    private data class PendingTtsRequest(
        val requestId: String,
        val text: String,
        val locale: Locale,
        val generation: Long
    )
}
