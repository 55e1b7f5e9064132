/*
 * Opens a long-lived server-sent-events request for a conversation and/or call session and reads
 * it line by line on a daemon thread. Each non-empty data payload is posted to ingestSSEDataJson
 * on the main thread. That method updates the Compose-observable skill card and turn effects,
 * forwards collection sync events to the world event bus, and runs turn effects. startSubscribing
 * stops any previous stream before opening a new one, unless both ids are blank.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Subscribes to the Little World session event stream (SSE) and exposes the latest parsed state.
 */
class AndroidLittleWorldSessionEventsSubscriber {
    /**
     * Written on the caller's thread and read by the worker loop, hence volatile; set by
     * stopSubscribing and cleared when a new stream starts.
     */
    @Volatile
    private var cancelled = false
    private var workerThread: Thread? = null
    @Volatile
    private var activeCall: Call? = null

    /**
     * Replaced whenever an event carries a universalSkillCard object; stopSubscribing does not
     * clear it.
     */
    var latestSkillCard by mutableStateOf<AndroidUniversalSkillCardModel?>(null)

    var latestTurnEffects by mutableStateOf<AndroidTurnEffectsModel?>(null)

    var activeOverlaySubPackage: AndroidWebSubPackageLaunchItem? by mutableStateOf(null)

    fun startSubscribing(
        context: Context,
        conversationId: String?,
        callSessionId: String?,
    ) {
        // Null or blank ids become empty. With both empty the method returns before stopping
        // anything, so ("  ", null) leaves a running subscription alone.
        val conv = conversationId?.trim().orEmpty()
        val call = callSessionId?.trim().orEmpty()
        if (conv.isEmpty() && call.isEmpty()) return
        stopSubscribing()
        cancelled = false
        if (call.isNotEmpty()) {
            // Mixing is switched on only for call sessions, but stopSubscribing switches it off in
            // every case.
            AndroidWebContainerAudioPlayer.shared.setVoiceCallMixing(true)
        }
        val apiBase = AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd('/')
        val queryParts = mutableListOf<String>()
        if (conv.isNotEmpty()) queryParts += "conversation_id=${Uri.encode(conv)}"
        if (call.isNotEmpty()) queryParts += "call_session_id=${Uri.encode(call)}"
        // For conv "a b" and call "c" the query is conversation_id=a%20b&call_session_id=c.
        val url = "$apiBase/v1/little-world/session-events?${queryParts.joinToString("&")}"
        // Any failure in the token lookup gives null, and the request then goes out without the
        // device token header.
        val token = runCatching {
            val auth = AndroidDeviceAuthPersistence(context)
            val now = System.currentTimeMillis() / 1000.0
            auth.cachedToken(now) ?: auth.renewalToken()
        }.getOrNull()
        // A call timeout of 0 lets the stream stay open indefinitely; the 300-second read timeout
        // ends it after five silent minutes.
        val httpClient = AndroidHttpClientFactory.newApiClientBuilder()
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        val mainHandler = Handler(Looper.getMainLooper())

        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .also { builder ->
                if (!token.isNullOrBlank()) {
                    builder.header("x-oki-device-token", token)
                }
            }
            .build()
        val streamCall = httpClient.newCall(request)
        activeCall = streamCall

        workerThread = Thread {
            // If execute fails, the thread just ends; nothing retries.
            val response = runCatching { streamCall.execute() }.getOrNull() ?: return@Thread
            runCatching {
                response.use { resp ->
                    if (!resp.isSuccessful) return@Thread
                    val reader = resp.body.charStream().buffered()
                    // Cancelling the call aborts a blocked read; the flags are checked between
                    // lines.
                    while (!cancelled && !streamCall.isCanceled()) {
                        // A null line means end of stream and ends the loop.
                        val line = reader.readLine() ?: break
                        val payload = when {
                            // Only data: lines are used, so event:, id:, comment and blank lines
                            // are skipped, and each data line is delivered on its own rather than
                            // joined with the next.
                            line.startsWith("data:") -> line.removePrefix("data:").trim()
                            else -> continue
                        }
                        if (payload.isEmpty()) continue
                        // Ingestion runs on the main thread because it writes Compose state; the
                        // canceled check drops payloads queued before stopSubscribing ran.
                        mainHandler.post {
                            if (!streamCall.isCanceled()) ingestSSEDataJson(payload, context)
                        }
                    }
                }
            }
        }.apply {
            // A daemon thread does not keep the process alive if the stream is still open.
            isDaemon = true
            start()
        }
    }

    fun stopSubscribing() {
        cancelled = true
        activeCall?.cancel()
        activeCall = null
        workerThread?.interrupt()
        workerThread = null
        AndroidWebContainerAudioPlayer.shared.setVoiceCallMixing(false)
    }

    fun ingestSSEDataJson(jsonText: String, context: Context? = null) {
        // Invalid JSON is dropped. Without a payload object, collection sync fields are read from
        // the top level.
        val obj = runCatching { JSONObject(jsonText) }.getOrNull() ?: return
        val type = obj.optString("type")
        val payload = obj.optJSONObject("payload") ?: obj

        if (type == "collection_sync") {
            // camelCase keys win, snake_case is the fallback, and blank values reach the event as
            // null.
            val collectionType = payload.optString("collectionType").ifBlank { payload.optString("collection_type") }
            val recordId = payload.optString("recordId").ifBlank { payload.optString("record_id") }
            val packageId = payload.optString("packageId").ifBlank { payload.optString("package_id") }
            AndroidWorldEventBus.emitCollectionSync(
                AndroidCollectionSyncEvent(
                    collectionType = collectionType.takeIf { it.isNotBlank() },
                    recordId = recordId.takeIf { it.isNotBlank() },
                    packageId = packageId.takeIf { it.isNotBlank() },
                ),
            )
        }

        // These keys are read from the top level regardless of type, so one event can update the
        // skill card, the turn effects and the collection sync together.
        val universalSkillCard = obj.optJSONObject("universalSkillCard")
        if (universalSkillCard != null) {
            latestSkillCard = AndroidUniversalSkillCardModel.fromJson(universalSkillCard)
        }

        val turnEffects = obj.optJSONObject("turnEffects")
        if (turnEffects != null) {
            val model = AndroidTurnEffectsModel.fromJson(turnEffects)
            latestTurnEffects = model
            // context is null when this is called without one.
            AndroidTurnEffectsExecutor.shared.execute(model, context)
        }
    }
}
