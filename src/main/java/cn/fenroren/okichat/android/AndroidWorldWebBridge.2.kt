package cn.fenroren.okichat.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.webkit.WebView
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class AndroidWorldWebBridge(
    context: Context,
    private val webView: WebView,
    private val instanceKey: String,
    private val defaultPackageId: String,
    private val cache: AndroidWebAssetCache,
) {
    private companion object

    /**
     * These fields are read by tasks on the main thread and the worker pool, so writes must be
     * visible across threads.
     */
    @Volatile
    private var pendingTtsUtterance: PendingTtsRequest? = null

    @Volatile
    private var context: Context = context

    @Volatile
    private var accountId: String = ""

    @Volatile
    private var profileId: String? = null

    @Volatile
    private var inVoiceCallSheet: Boolean = false
    @Volatile
    private var okiName: String? = null
    @Volatile
    private var sourceLaunchItem: AndroidWebSubPackageLaunchItem? = null
    @Volatile
    private var onCloseContainer: (() -> Unit)? = null
    @Volatile
    private var onRequestPickImage: ((String) -> Unit)? = null
    @Volatile
    private var onRequestPickImageWithSource: ((String, String) -> Unit)? = null
    @Volatile
    private var onRequestAudioPermission: (((Boolean) -> Unit) -> Unit)? = null
    @Volatile
    private var onRequestNotificationPermission: (((Boolean) -> Unit) -> Unit)? = null

    /**
     * UI, WebView, intent launches and bus publishes are posted here so they run on the main
     * thread whatever thread the action arrives on.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * An unbounded cached pool, used for prefetching and location lookups that must not block the
     * calling thread.
     */
    private val workerExecutor: ExecutorService = Executors.newCachedThreadPool()

    private val ttsGeneration: AtomicLong = AtomicLong(0)

    // Dispatches a bridge action from the web page to its native handler and replies with the result.
    private fun handleAction(requestId: String, action: String, pkgId: String, payload: JSONObject) {
        when (action) {
            "lifecycle.ready", "ready", "navigation.ready" -> {
                // The instance is marked ready synchronously. The lifecycle event is posted to the
                // main thread.
                AndroidWebViewInstanceGovernor.shared.markFirstFrameReady(instanceKey)
                mainHandler.post {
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
                sendTelemetryAsync(pkgId, payload)
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "navigation.close" -> {
                mainHandler.post { onCloseContainer?.invoke() }
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "navigation.openPackage" -> {
                // The id is taken from itemIdOrPackageId, then packageId, then itemId. A blank
                // route becomes null.
                val item = AndroidWebSubPackageLaunchItem.resolved(
                    id = payload.optString("itemIdOrPackageId").ifBlank { payload.optString("packageId") }.ifBlank { payload.optString("itemId") },
                    id3 = payload.optString("route").ifBlank { null },
                    inVoiceCallSheet = inVoiceCallSheet,
                    cache = cache,
                )
                mainHandler.post {
                    AndroidContainerLaunchRequestBus.publish(
                        context = context,
                        item = item.toAndroidContainerLaunchItem(),
                        source = item.sourcePackageId,
                    )
                }
                replySuccess(requestId, JSONObject().put("ok", true).put("packageId", item.packageId))
            }

            "navigation.openChatWithIntent" -> {
                val itemId = payload.optString("itemId").ifBlank { null }
                // Falls back to the calling package when the payload names neither item nor
                // package.
                val packageId = payload.optString("packageId").ifBlank { null } ?: pkgId
                val resolved = cache.resolveTarget(itemId ?: packageId)
                // Routing uses the resolved item id and falls back to the package id when the
                // target has no item.
                val routeItemId = resolved.itemId.ifBlank { resolved.packageId }
                val initialText = payload.optString("initialText").ifBlank { payload.optString("text") }
                val autoSend = AndroidOpenChatIntentPolicy.resolveAutoSend(
                    autoSend = payload.optBoolean("autoSend", false),
                    prefillOnly = payload.optBoolean("prefillOnly", false),
                )
                AndroidCreationCapabilitySelection.stageExternalCreationIntent(
                    context = context,
                    itemId = routeItemId,
                    promptText = initialText,
                    payload = payload,
                    profileId = profileId,
                )
                // Text that will not be auto-sent is also kept as a pending prefill.
                if (!autoSend && initialText.isNotBlank()) {
                    AndroidLifeSkillCoordinator.shared.setPendingVoiceCallChatPrefillText(initialText)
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
                mainHandler.post {
                    AndroidOpenChatIntentBus.publish(context, event)
                }
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "navigation.openNativeFeature" -> {
                val featureId = payload.optString("itemId").ifBlank { payload.optString("featureId") }
                    .ifBlank { payload.optString("id") }
                val category = payload.optString("category")
                if (category == "checkin") {
                    // A blank account id is passed as null so storage is not keyed by an empty
                    // string.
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
                    // No claim is allowed, so nothing is recorded. handledByNative=false with the
                    // current day is returned.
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
                        // The day is capped at 3. A claim when currentDay is already 3 records day
                        // 3 again and re-enables "music" rather than moving to day 4. Example: 0
                        // -> 1 unlocks photo_studio and weather; 2 -> 3 unlocks music; 3 -> 3
                        // unlocks music again.
                        val nextDay = (currentDay + 1).coerceAtMost(3)
                        AndroidLittleWorldCapabilityStore.recordClaim(
                            context = context,
                            profileId = profileId,
                            day = nextDay,
                            claimedAtEpochMillis = System.currentTimeMillis(),
                            accountId = activeAccountId,
                        )
                        val toggledCapabilities = when (nextDay) {
                            1 -> listOf("photo_studio", "weather")
                            2 -> listOf("drawing")
                            3 -> listOf("music")
                            else -> emptyList()
                        }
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
                    mainHandler.post {
                        AndroidNativeFeatureRouter.open(featureId, pkgId)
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
                    AndroidComplianceFeedbackHost.openFeedbackFlowFromSecondarySheet("")
                }
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "navigation.startVoiceCallWithStage",
            "voice.startCall",
            "theater.startVoiceCall",
            -> {
                // A new call is refused while this bridge sits in the voice-call sheet or any call
                // is active. The sheet is asked to dismiss, and the reply reports started=false
                // instead of an error.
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
                    val resolvedPackageId = payload.optString("packageId").ifBlank { pkgId }
                    val stageContext = payload.optJSONObject("stageContext") ?: payload
                    // Copied by re-parsing its JSON text, so the puts below never change the
                    // incoming payload, even when there is no "stageContext" and stageContext is
                    // the payload itself.
                    val stageCtx = JSONObject(stageContext.toString())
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
                    // gradientColors is copied only when stageCtx lacks the key entirely, unlike
                    // the string keys above, which are also filled when present but blank.
                    if (!stageCtx.has("gradientColors") && payload.optJSONArray("gradientColors") != null) {
                        stageCtx.put("gradientColors", payload.optJSONArray("gradientColors"))
                    }
                    // The fallback runs scenarioId, itemId, stageId, categoryId on the merged
                    // context, then the payload. A non-blank payload stageId has already been
                    // copied into stageCtx if that was blank, so the last step mostly yields
                    // "category". The "theater_roleplay" default applies only when "category" is
                    // absent.
                    val scenarioId = stageCtx.optString("scenarioId").ifBlank { null }
                        ?: stageCtx.optString("itemId").ifBlank { null }
                        ?: stageCtx.optString("stageId").ifBlank { null }
                        ?: stageCtx.optString("categoryId").ifBlank { null }
                        ?: payload.optString("stageId").ifBlank { payload.optString("category", "theater_roleplay") }
                    val scenarioName = stageCtx.optString("scenarioName").ifBlank { null }
                        ?: stageCtx.optString("title").ifBlank { null }
                        ?: payload.optString("scenarioName").ifBlank { payload.optString("title", "小剧场") }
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
                    mainHandler.post {
                        AndroidStartVoiceCallWithStageBus.publish(context, event)
                    }
                    replySuccess(requestId, JSONObject().put("ok", true).put("started", true))
                }
            }

            "theater.prefetchBackdrops" -> {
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
                    workerExecutor.execute {
                        uniqueUrls.forEach { url ->
                            runCatching { cache.prefetchRemoteImage(url) }
                        }
                    }
                }
                replySuccess(requestId, JSONObject().put("ok", true).put("count", scenarios?.length() ?: 0))
            }

            "weather.saveCities" -> {
                val cities = payload.optJSONArray("cities") ?: JSONArray()
                // Blank and whitespace-only city names are dropped. The reply echoes what the
                // store holds afterwards, not the input.
                val normalized = buildList {
                    for (index in 0 until cities.length()) {
                        cities.optString(index).trim().takeIf { it.isNotEmpty() }?.let(::add)
                    }
                }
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
                val capabilityId = payload.optString("capabilityId").ifBlank { payload.optString("itemId") }
                val enabled = payload.optBoolean("enabled", true)
                // A blank capability id skips the page event and remote sync, yet still replies ok
                // with an empty id.
                if (capabilityId.isNotBlank()) {
                    mainHandler.post {
                        webView.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('oki:capability-toggled', { detail: { capabilityId: ${JSONObject.quote(capabilityId)}, enabled: $enabled }, bubbles: true }));",
                            null,
                        )
                    }
                    syncStorefrontToggleRemote(capabilityId, enabled)
                }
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
                    key = key,
                    profileId = profileId,
                    accountId = accountId,
                    context = context,
                )
                // The in-memory cache is checked before the persistent store, so a value written
                // by kv.set in this process is returned even before the store reflects it.
                var value: Any? =
                    AndroidWebLocalCollectionStore.memoryKVCache[scoped] ?: cache.getKVValue(scoped, pkgId)
                // A single-key {"value": x} object is unwrapped to x. JSON null, wrapped or bare,
                // is replied as a Kotlin null.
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
                    key = key,
                    profileId = profileId,
                    accountId = accountId,
                    context = context,
                )
                // A missing "value" is treated the same as an explicit null. Both drop the
                // in-memory entry, and JSONObject.NULL, not Kotlin null, is handed to setKVValue.
                // kv.remove passes null instead.
                val rawValue = if (payload.has("value")) payload.opt("value") else JSONObject.NULL
                if (rawValue == null || rawValue == JSONObject.NULL) {
                    AndroidWebLocalCollectionStore.memoryKVCache.remove(scoped)
                } else {
                    AndroidWebLocalCollectionStore.memoryKVCache[scoped] = rawValue
                }
                cache.setKVValue(rawValue, scoped, pkgId)
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "kv.remove" -> {
                val key = payload.optString("key")
                val scoped = AndroidWebLocalCollectionStore.scopedKVKey(
                    key = key,
                    profileId = profileId,
                    accountId = accountId,
                    context = context,
                )
                AndroidWebLocalCollectionStore.memoryKVCache.remove(scoped)
                cache.setKVValue(null, scoped, pkgId)
                replySuccess(requestId, JSONObject().put("ok", true))
            }

            "media.listChatCreations" -> {
                val kind = payload.optString("kind").ifBlank { null }
                val items = listChatCreationsAsJson(context, accountId, profileId, kind)
                replySuccess(requestId, JSONObject().put("items", items))
            }

            "media.pickImage" -> {
                // The camera flag overrides any "source". Otherwise the source is trimmed and
                // lowercased, and defaults to "library".
                val source = if (payload.optBoolean("camera", false)) {
                    "camera"
                } else {
                    payload.optString("source", "library").trim().lowercase(Locale.ROOT)
                }
                val pickWithSource = onRequestPickImageWithSource
                val pickAttachment = onRequestPickImage
                // The source-aware picker wins over the plain one. The reply is sent later by
                // whoever handles the pick, except when no picker is set, where it is answered as
                // cancelled at once.
                if (pickWithSource != null) {
                    mainHandler.post { pickWithSource(requestId, source) }
                } else if (pickAttachment != null) {
                    mainHandler.post { pickAttachment(requestId) }
                } else {
                    replySuccess(requestId, JSONObject().put("cancelled", true))
                }
            }

            "media.saveToPhotos" -> {
                val result = saveImageToPhotos(payload)
                replySuccess(requestId, result)
            }

            "entity.getStatus" -> {
                val devices = AndroidPhysicalDataStore.boundDevices(context)
                // Status describes only the first bound device. With none, defaults are returned
                // and bound=false.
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
                val motion = payload.optString("motion", "nod")
                val first = AndroidPhysicalDataStore.boundDevices(context).firstOrNull()
                var dispatched = false
                // Motion settings are synced only for the first bound device, with servoEnabled
                // forced on. The reply marks dispatched whenever a device is bound.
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
                        .put("dispatched", dispatched || first != null),
                )
            }

            "audio.play" -> {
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
                val snapshot = when {
                    // Either "fraction" or "progress" selects a fractional seek, with "fraction"
                    // preferred. Otherwise seconds come from "sec", else "positionSec", defaulting
                    // to 0.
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
                // Playback is requested only for "speech.speak". The dialect actions pass
                // speak=false.
                handleSynthesizeDialect(requestId, defaultPackageId, payload, speak = action == "speech.speak")
            }

            "speech.stopSpeak" -> {
                // The generation is bumped before anything is stopped, so any value read from it
                // earlier no longer matches the current one.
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
                // Location is resolved off the calling thread, and the reply is sent from the
                // worker.
                workerExecutor.execute {
                    replySuccess(requestId, resolveLocationPayload())
                }
            }

            "device.share",
            "ui.share",
            -> {
                val title = payload.optString("title").trim()
                val text = payload.optString("text").ifBlank { payload.optString("message") }.trim()
                val urlText = payload.optString("url").ifBlank { payload.optString("mediaUrl") }.trim()
                // Asset, base64, dataUrl and inline image shares are first saved through
                // saveImageToPhotos so they can be sent as a content URI stream rather than as
                // text.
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
                    saveResult.optString("uri").takeIf { it.isNotBlank() }
                        ?.let { runCatching { Uri.parse(it) }.getOrNull() }
                } else {
                    null
                }
                val finalText = buildString {
                    if (title.isNotEmpty()) appendLine(title)
                    if (text.isNotEmpty()) appendLine(text)
                    // Asset and data: URLs are left out of the text because they mean nothing
                    // outside the app. They travel as the image stream when one was produced.
                    if (urlText.isNotEmpty() && !(urlText.startsWith("oki-asset://") || urlText.startsWith("https://appassets.oki.local/oki-asset/")) && !urlText.startsWith("data:", ignoreCase = true)) appendLine(urlText)
                }.trim()
                // Nothing is shared when there is neither text nor an image URI. The reply is then
                // ok=false with a reason, rather than an error.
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
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "image/*"
                                putExtra(Intent.EXTRA_SUBJECT, shareTitle)
                                // Text that is itself an inline image data URL is not attached as
                                // EXTRA_TEXT.
                                if (finalText.isNotEmpty() && !finalText.startsWith("data:image/", ignoreCase = true)) {
                                    putExtra(Intent.EXTRA_TEXT, finalText)
                                }
                                putExtra(Intent.EXTRA_STREAM, assetShareUri)
                                // The read grant goes on both the inner intent and the chooser, so
                                // the picked target can open the stream URI.
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            runCatching {
                                context.startActivity(Intent.createChooser(intent, shareTitle).apply {
                                    // NEW_TASK is needed because the context may not be an
                                    // Activity. Any launch failure is swallowed, and the page has
                                    // already been told shared=true.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                })
                            }
                        } else {
                            ShareChooser.share(context = context, text = finalText, title = shareTitle)
                        }
                    }
                    replySuccess(requestId, JSONObject().put("ok", true).put("shared", true))
                }
            }

            "device.copyToClipboard" -> {
                val text = payload.optString("text")
                mainHandler.post {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    cm?.setPrimaryClip(ClipData.newPlainText("OKi", text))
                }
                // "copied" reflects only whether the text was non-empty. The clipboard write
                // happens later on the main thread.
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
                // Only "light" maps to CLOCK_TICK; every other style, including unknown ones, uses
                // KEYBOARD_TAP.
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
                val triggerMs = parseReminderTriggerMs(payload)
                if (triggerMs == null) {
                    replyError(requestId, "missing_reminder_time")
                } else {
                    val repeatInterval = payload.optString("repeatInterval")
                        .ifBlank { payload.optString("repeat") }
                        .ifBlank { payload.optString("cycleType") }
                        .trim()
                        .lowercase(Locale.ROOT)
                        .takeIf { it.isNotEmpty() }
                    // Naming an interval alone makes the reminder repeating, even without
                    // "repeats".
                    val repeats = payload.optBoolean("repeats", false) || repeatInterval != null
                    // The first key present wins: intervalSeconds, then durationSeconds, then
                    // delaySeconds. A key that is present but non-numeric yields 0, which disables
                    // the interval.
                    val durationSeconds = when {
                        payload.has("intervalSeconds") -> payload.optLong("intervalSeconds", 0)
                        payload.has("durationSeconds") -> payload.optLong("durationSeconds", 0)
                        payload.has("delaySeconds") -> payload.optLong("delaySeconds", 0)
                        else -> 0L
                    }
                    // A repeat interval is produced only for repeating reminders with a positive
                    // duration. The interval must be unnamed or contain an hour-like keyword, and
                    // it is floored at 60 seconds. Example: repeats=true with 30s gives 60;
                    // "daily" gives null, so the scheduler gets no seconds.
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
                    val reminder = AndroidWebReminderScheduler.schedule(
                        context = context,
                        reminderId = payload.optString("reminderId").ifBlank { payload.optString("id") },
                        title = payload.optString("title", "OKi 提醒"),
                        body = payload.optString("body", payload.optString("note", "")),
                        triggerAt = triggerMs,
                        sourcePackageId = pkgId,
                        repeats = repeats,
                        repeatInterval = repeatInterval,
                        durationSeconds = repeatIntervalSeconds,
                    )
                    // A missing flag counts as granted, so the permission request fires only when
                    // the scheduler explicitly reports false. Its result is ignored.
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
                replySuccess(
                    requestId,
                    AndroidGameBridgeCoordinator.shared.handleBridgeMessage(
                        context = context,
                        webView = webView,
                        instanceKey = instanceKey,
                        packageId = pkgId,
                        profileId = profileId,
                        payload = payload,
                        okiName = okiName,
                        onRequestAudioPermission = onRequestAudioPermission,
                        onCloseContainer = onCloseContainer,
                    ),
                )
            }

            "companion.react" -> {
                val expression = payload.optString("expression", "smile")
                val marker = payload.optString("sentenceMarker", "")
                val servoMotion = payload.optString("servoMotion", "")
                AndroidTurnEffectsExecutor.shared.execute(
                    AndroidTurnEffectsModel(
                        expression = expression,
                        sentenceMarker = marker,
                        servoMotion = servoMotion.ifBlank { null },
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
                val allowed = setOf("https", "http", "weixin", "alipays", "mihome", "mijia", "taobao", "cainiao", "tel")
                // Only listed schemes are launched, compared case-insensitively. A URI with no
                // scheme is rejected. The reply is sent only after the launch attempt on the main
                // thread.
                if (uri == null || uri.scheme?.lowercase(Locale.ROOT) !in allowed) {
                    replyError(requestId, "unsupported_external_scheme")
                } else {
                    mainHandler.post {
                        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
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
                replyError(requestId, "unsupported_bridge_action:$action")
            }
        }
    }

}
