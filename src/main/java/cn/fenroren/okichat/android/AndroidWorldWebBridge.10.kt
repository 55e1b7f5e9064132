package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AndroidWorldWebBridge(
    @Volatile private var context: Context,
    private val webView: WebView,
    @Volatile private var profileId: String
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val bridgeHttpClient = OkHttpClient()
    private var cloudAsrSpeechSession: AndroidCloudAsrSpeechSession? = null

    private var tts: TextToSpeech? = null
    private val ttsGeneration = AtomicLong(0)
    @Volatile
    private var pendingTtsUtterance: PendingTtsRequest? = null

    private fun syncStorefrontToggleRemote(capabilityId: String, enabled: Boolean) {
        val baseUrl = AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd(*charArrayOf())
        val deviceToken = runCatching {
            val persistence = AndroidDeviceAuthPersistence(context)
            persistence.cachedToken(System.currentTimeMillis() / 1000.0)
                ?: persistence.renewalToken()
        }.getOrNull()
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

    fun replySuccess(requestId: String, result: Any?) {
        val safeResult: Any = result ?: JSONObject.NULL
        val payload = JSONObject().put("requestId", requestId).put("result", safeResult)
        dispatchToWeb("window.__OKI_WORLD_BRIDGE_CALLBACK__ && window.__OKI_WORLD_BRIDGE_CALLBACK__($payload);")
    }

    fun replyError(requestId: String, error: String) {
        val payload = JSONObject().put("requestId", requestId).put("error", error)
        dispatchToWeb("window.__OKI_WORLD_BRIDGE_CALLBACK__ && window.__OKI_WORLD_BRIDGE_CALLBACK__($payload);")
    }

    fun dispatchToWeb(js: String) {
        mainHandler.post {
            try {
                webView.evaluateJavascript(js, null)
            } catch (_: Throwable) {
            }
        }
    }

    fun destroy() {
        ttsGeneration.incrementAndGet()
        pendingTtsUtterance = null
        stopDialectAudio()
        mainHandler.post {
            try {
                cloudAsrSpeechSession?.destroy()
            } catch (_: Throwable) {
            }
            try {
                tts?.shutdown()
            } catch (_: Throwable) {
            }
            cloudAsrSpeechSession = null
            tts = null
        }
    }

    private fun parseReminderTriggerMs(payload: JSONObject): Long? {
        if (payload.has("triggerAtMs")) {
            val atMs = payload.optLong("triggerAtMs", -1L)
            if (atMs > 0L) return atMs
        }
        val delaySeconds = when {
            payload.has("delaySeconds") -> payload.optLong("delaySeconds", -1L)
            payload.has("durationSeconds") -> payload.optLong("durationSeconds", -1L)
            else -> -1L
        }
        if (delaySeconds > 0L) {
            return System.currentTimeMillis() + delaySeconds * 1000L
        }
        val timeText = payload.optString("targetAt").ifBlank {
            payload.optString("triggerAt")
        }.ifBlank {
            payload.optString("fireAt")
        }.trim()
        if (timeText.isNotEmpty()) {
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
                if (calendar.timeInMillis <= System.currentTimeMillis()) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1)
                }
                return calendar.timeInMillis
            }
        }
        return null
    }

    private fun scoreSpeechAccuracy(reference: String, spoken: String): Int {
        fun normalize(text: String): String {
            return text
                .lowercase(Locale.ROOT)
                .replace(Regex(""), "")
        }

        val left = normalize(spoken)
        val right = normalize(reference)
        if (left.isEmpty() || right.isEmpty()) return 0
        val distance = levenshteinDistance(right, left)
        val denom = maxOf(right.length, left.length)
        val score = (1.0 - distance.toDouble() / denom.toDouble()) * 100.0
        return score.toInt().coerceIn(0, 100)
    }

    private fun levenshteinDistance(a: String, b: String): Int {
        if (a == b) return 0
        val aLen = a.length
        val bLen = b.length
        if (aLen == 0) return bLen
        if (bLen == 0) return aLen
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

    private companion object

    private data class PendingTtsRequest(
        val requestId: String,
        val text: String,
        val locale: Locale,
        val generation: Long
    )
}
