package cn.fenroren.okichat.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Answers web requests by requestId through replySuccess; blocking OAuth work runs on
 * workerExecutor, and UI and speech setup run on the main looper.
 */
class AndroidWorldWebBridge(
    appContext: Context,
) {
    @Volatile
    private var context: Context = appContext.applicationContext

    @Volatile
    private var accountId: String = ""

    @Volatile
    private var profileId: String = ""

    @Volatile
    private var conversationId: String = ""

    @Volatile
    private var inVoiceCallSheet: Boolean = false

    @Volatile
    private var okiName: String = ""

    @Volatile
    private var onRequestAudioPermission: (((Boolean) -> Unit) -> Unit)? = null

    @Volatile
    private var onRequestMijiaOAuth: ((String, String) -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so token exchanges and device syncs run one at a time, in the order they were
     * submitted.
     */
    private val workerExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private var cloudAsrSpeechSession: AndroidCloudAsrSpeechSession? = null

    // 语音评测状态，读写都在 speechStateLock 内
    private val speechStateLock = Any()
    private var activeSpeechRequestId: String? = null
    private var pendingStopSpeechRequestId: String? = null
    private var activeSpeechReference: String = ""
    private var lastSpeechTranscript: String = ""

    /** 把米家 OAuth 结果回写给当前 WebView。 */
    internal fun deliverMijiaOAuthResult(
        requestId: String,
        ok: Boolean,
        code: String?,
        cancelled: Boolean,
        bound: Boolean = false,
        authorizeUrl: String? = null,
    ) {
        val trimmedCode = code?.trim().orEmpty()
        // Nothing is exchanged unless ok, code and cancelled all allow it; the caller's flags are
        // echoed back as they are.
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
        // Exchange, save and sync are blocking calls, so they stay off the caller's thread; the
        // reply is sent from the worker.
        workerExecutor.execute {
            val exchange = AndroidMijiaSmartHomeStore.shared.exchangeXiaomiTokenClientSideSync(
                code = trimmedCode,
                authorizeUrl = authorizeUrl,
            )
            val accessToken = exchange.optString("accessToken").trim()
            val refreshToken = exchange.optString("refreshToken").trim()
            val expiresAtMs = exchange.optLong("expiresAtMs", 0L)
            // A blank deviceId from the exchange falls back to the persistent device id, so the
            // credential and sync always get one.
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
            // With no access token, nothing is saved or synced; the reply still goes out, and
            // clientExchangeError carries the reason.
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
                    // Synced keys may overwrite anything already in the payload; code and tokens
                    // are put back afterwards so sync output cannot replace them.
                    responsePayload.put("code", trimmedCode)
                    responsePayload.put("accessToken", accessToken)
                    responsePayload.put("refreshToken", refreshToken)
                    responsePayload.put("expiresAtMs", expiresAtMs)
                }
            }
            replySuccess(requestId, responsePayload)
        }
    }

    private fun handleStartMijiaOAuth(requestId: String, payload: JSONObject) {
        val authorizeUrl = payload.optString("authorizeUrl").ifBlank {
            AndroidMijiaSmartHomeStore.shared.oauthAuthorizeUrl
        }
        val callbackCode = payload.optString("code").trim().takeIf { it.isNotBlank() }
        val hintedDeviceId = payload.optString("deviceId").trim().takeIf { it.isNotBlank() }
        // enableDemoMode wins when present; demoMode is read only when it is absent, and either
        // one being true ends in a cancelled reply.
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
        // A code from the web side skips the OAuth UI and goes straight to the token exchange.
        if (callbackCode != null) {
            workerExecutor.execute {
                val exchange = AndroidMijiaSmartHomeStore.shared.exchangeXiaomiTokenClientSideSync(
                    code = callbackCode,
                    authorizeUrl = authorizeUrl,
                    deviceIdHint = hintedDeviceId,
                )
                val accessToken = exchange.optString("accessToken").trim()
                val refreshToken = exchange.optString("refreshToken").trim()
                val expiresAtMs = exchange.optLong("expiresAtMs", 0L)
                val liveDeviceId = exchange
                    .optString("deviceId")
                    .takeIf { it.isNotBlank() }
                    ?: AndroidMijiaDirectContainerHelper.persistentMijiaDeviceId(context)
                // Here ok comes from the exchange's own "ok", defaulting to false, rather than
                // being forced true.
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
                        // Re-put after the merge so sync output cannot replace the exchanged code
                        // and tokens.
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
        // The volatile callback is read once, so the null check and the call use the same value.
        val pick = onRequestMijiaOAuth
        if (pick != null) {
            // No reply is sent here for this requestId; pick receives it together with the
            // authorize URL.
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

    private fun handleStartSpeechEvaluate(requestId: String, payload: JSONObject) {
        // Evaluation is refused during a voice call. The toast is wrapped in runCatching so a
        // failure there cannot stop the reply below.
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
        val hasMicPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasMicPermission) {
            // Read once; the requester runs on the main thread, and evaluation starts only if its
            // callback reports a grant.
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
        mainHandler.post { startSpeechEvaluateOnMain(requestId, payload) }
    }

    private fun startSpeechEvaluateOnMain(requestId: String, payload: JSONObject) {
        // Fallback order is referenceText, targetText, text, word; if all are blank the reference
        // is "".
        val reference =
            payload.optString("referenceText").ifBlank { payload.optString("targetText") }.ifBlank {
                payload.optString("text")
            }.ifBlank { payload.optString("word") }
        val dialectCode =
            payload.optString("dialectCode").ifBlank { payload.optString("dialect") }
        val language =
            payload.optString("language").ifBlank { payload.optString("locale") }.ifBlank {
                payload.optString("lang")
            }.ifBlank {
                // Used only in the success reply. For example, dialectCode "en-GB" gives "en-US",
                // and "yue" or "" gives "zh-CN".
                if (dialectCode.startsWith("en", ignoreCase = true)) "en-US" else "zh-CN"
            }
        // Any earlier session is torn down first, so two sessions never record at once; a destroy
        // failure is ignored.
        runCatching { cloudAsrSpeechSession?.destroy() }
        cloudAsrSpeechSession = null
        // Clearing pendingStopSpeechRequestId keeps a stop meant for the previous session from
        // being answered by this one.
        synchronized(speechStateLock) {
            activeSpeechReference = reference
            lastSpeechTranscript = ""
            pendingStopSpeechRequestId = null
            activeSpeechRequestId = requestId
        }
        // A blank profileId becomes "xiaoning", which makes the conversation id "conv-xiaoning".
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
        val sessionSend = DeviceAuthRepository(AndroidDeviceAuthPersistence(context.applicationContext))
        val session = AndroidCloudAsrSpeechSession(
            context = context.applicationContext,
            profile = chatProfile,
            option = roleOption,
            sessionSend = sessionSend,
            deviceModel = Build.MODEL ?: "Android",
            onPartialText = { text ->
                val trimmedText = text.trim()
                if (trimmedText.isNotEmpty()) {
                    // Reference is copied under the lock and scored outside it, so the lock is
                    // never held during scoring.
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
            onCommit = { text ->
                val trimmedText = text.trim()
                if (trimmedText.isNotEmpty()) {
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
            onComplete = { corrected ->
                val trimmedText = corrected.trim()
                val reference: String
                val stopRequestId: String?
                synchronized(speechStateLock) {
                    // Completion ends the attempt: it takes any pending stop id and clears the
                    // active request and reference in one locked step.
                    reference = activeSpeechReference
                    stopRequestId = pendingStopSpeechRequestId
                    pendingStopSpeechRequestId = null
                    activeSpeechRequestId = null
                    activeSpeechReference = ""
                }
                val score = scoreSpeechAccuracy(reference, trimmedText)
                if (trimmedText.isNotBlank()) {
                    dispatchToWeb(
                        "window.__OKI_SPEECH_EVENT__ && window.__OKI_SPEECH_EVENT__(${
                            JSONObject()
                                .put("type", "final")
                                .put("transcript", trimmedText)
                                .put("score", score)
                                .put("similarityScore", score)
                                .put("isFinal", true)
                        });",
                    )
                }
                if (!stopRequestId.isNullOrBlank()) {
                    // Sent only if a stop was pending; ok is false when the transcript is blank,
                    // even though status says completed.
                    replySuccess(
                        stopRequestId,
                        JSONObject()
                            .put("ok", trimmedText.isNotBlank())
                            .put("recording", true)
                            .put("status", "completed")
                            .put("transcript", trimmedText)
                            .put("text", trimmedText)
                            .put("score", score)
                            .put("similarityScore", score),
                    )
                }
            },
            onListeningState = { },
        )
        cloudAsrSpeechSession = session
        // A throwing start() is caught and reported as ASR_START_FAILED, not thrown to the caller.
        val startResult = runCatching { session.start() }
        if (startResult.isFailure) {
            synchronized(speechStateLock) {
                // The active id is cleared so later callbacks are not tied to this failed request.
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

    private companion object
}
