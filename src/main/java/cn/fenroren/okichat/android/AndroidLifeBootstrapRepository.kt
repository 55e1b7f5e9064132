/*
 * Fetches a per-profile bootstrap state from the API, caches it, and turns its JSON into a mood
 * state for display. refreshMood first works out a fallback mood from any cached JSON or from the
 * mood engine. It then sends a GET through the authenticated executor, and each outcome branch
 * calls onComplete once. Successful responses are saved to the store with their ETag and a
 * timestamp. cachedMood later reads that entry synchronously and checks it against the payload's
 * TTL. parsePayload is shared by both paths, so the stored raw body is re-parsed on every read.
 */
package cn.fenroren.okichat.android

import android.content.Context
import java.time.Duration
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class AndroidLifeBootstrapRepository(
    private val httpExecutor: AuthenticatedHttpServing,
    private val store: AndroidLifeBootstrapStore,
    private val apiBase: HttpUrl = "https://api.service.example/v1/".toHttpUrl(),
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * Returns null when nothing is stored, when the stored JSON no longer parses, or when the
     * entry is older than its TTL. It never touches the network.
     */
    fun cachedMood(
        profileId: String,
        heat: Double,
        selfMatter: String,
    ): AndroidOkiMoodState? {
        val entry = store.load(profileId) ?: return null
        val payload = parsePayload(entry.jsonText) ?: return null
        // The TTL has a floor of 60 seconds: ttlSeconds 30 gives 60,000 ms, and the default 14,400
        // gives 14,400,000 ms (four hours).
        val ttlMs = payload.ttlSeconds.coerceAtLeast(60) * 1000L
        // An age exactly equal to the TTL still counts as fresh.
        if (nowEpochMillis() - entry.cachedAtEpochMillis > ttlMs) return null
        return moodStateFromPayload(payload, heat, selfMatter)
    }

    fun refreshMood(
        profileId: String,
        heat: Double,
        selfMatter: String,
        deviceName: String,
        onEmotionEnergySynced: ((Double) -> Unit)? = null,
        onComplete: (AndroidOkiMoodState) -> Unit,
    ) {
        val now = nowEpochMillis()
        val cachedEntry = store.load(profileId)
        val cachedPayload = cachedEntry?.let { parsePayload(it.jsonText) }
        // Computed before the request and passed to onComplete on every failure path: no response,
        // a non-success code, or an unparsable body.
        val mood = cachedPayload?.let { moodStateFromPayload(it, heat, selfMatter) }
            ?: AndroidOkiMoodEngine.mood(profileId, heat, selfMatter, now)
        val url = apiBase.newBuilder()
            .addPathSegment("oki-profiles")
            .addPathSegment(profileId)
            .addPathSegment("bootstrap-state")
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .apply {
                // Only a non-blank stored ETag adds If-None-Match, which makes the GET
                // conditional.
                cachedEntry?.etag?.takeIf { it.isNotBlank() }?.let {
                    header("If-None-Match", it)
                }
            }
            .build()

        httpExecutor.execute(request, deviceName) { outcome ->
            val response = (outcome as? AuthenticatedHttpOutcome.Response)?.value
            if (response == null) {
                onComplete(mood)
                return@execute
            }
            // A 304 is used only when the cached JSON also parses. Otherwise a 304 is not a
            // success code and ends in the fallback mood.
            if (response.code == 304 && cachedEntry != null && cachedPayload != null) {
                // Renewing only the timestamp restarts the TTL window that cachedMood checks,
                // while the old body and ETag are kept.
                store.save(profileId, cachedEntry.copy(cachedAtEpochMillis = nowEpochMillis()))
                onEmotionEnergySynced?.invoke(cachedPayload.emotionEnergy)
                onComplete(moodStateFromPayload(cachedPayload, heat, selfMatter))
                return@execute
            }
            if (!response.isSuccessful) {
                onComplete(mood)
                return@execute
            }
            val body = response.body.toString(Charsets.UTF_8)
            val payload = parsePayload(body) ?: run {
                onComplete(mood)
                return@execute
            }
            // The raw body is stored rather than the parsed payload, so later reads run
            // parsePayload again.
            store.save(
                profileId,
                AndroidLifeBootstrapCacheEntry(
                    etag = response.headers["ETag"] ?: response.headers["etag"],
                    cachedAtEpochMillis = nowEpochMillis(),
                    jsonText = body,
                ),
            )
            onEmotionEnergySynced?.invoke(payload.emotionEnergy)
            onComplete(moodStateFromPayload(payload, heat, selfMatter))
        }
    }

    /**
     * Maps the server's mood name to a kind, and any unknown name becomes CALM. The greeting text
     * is used as whyLine, and blank text falls back to the default status line, so both lines then
     * match. A blank body intent or face clip becomes a null override.
     */
    internal fun moodStateFromPayload(
        payload: AndroidLifeBootstrapPayload,
        heat: Double,
        selfMatter: String,
    ): AndroidOkiMoodState {
        val kind = when (payload.moodKind) {
            "bright" -> AndroidOkiMoodKind.BRIGHT
            "wistful" -> AndroidOkiMoodKind.WISTFUL
            "excited" -> AndroidOkiMoodKind.EXCITED
            "sleepy" -> AndroidOkiMoodKind.SLEEPY
            "down" -> AndroidOkiMoodKind.DOWN
            "lonely" -> AndroidOkiMoodKind.LONELY
            "calm" -> AndroidOkiMoodKind.CALM
            else -> AndroidOkiMoodKind.CALM
        }
        val copy = AndroidOkiMoodEngine.defaultStatusLine(kind)
        val greeting = payload.proactiveGreetingText.trim().ifBlank { copy }
        return AndroidOkiMoodEngine.state(
            kind = kind,
            statusLine = copy,
            whyLine = greeting,
            greetingActionOverride = payload.entryBodyIntent.takeIf { it.isNotBlank() },
            greetingFaceClipOverride = payload.entryFaceClip?.takeIf { it.isNotBlank() },
        )
    }

    companion object {
        /**
         * Set as the whole-call timeout in create, so a bootstrap call is bounded at 800 ms from
         * start to finish.
         */
        const val TIMEOUT_MILLIS = 800L

        fun create(
            context: Context,
            authRepository: DeviceAuthRepository,
        ): AndroidLifeBootstrapRepository {
            val client = AndroidHttpClientFactory.newApiClientBuilder()
                .callTimeout(Duration.ofMillis(TIMEOUT_MILLIS))
                .build()
            return AndroidLifeBootstrapRepository(
                httpExecutor = AuthenticatedHttpExecutor(authRepository, client),
                store = AndroidLifeBootstrapPrefsStore(context.applicationContext ?: context),
            )
        }

        internal fun parsePayload(jsonText: String): AndroidLifeBootstrapPayload? {
            // Malformed JSON, a missing required key or a wrong type throws inside runCatching and
            // yields null, which callers treat as unusable data.
            return runCatching {
                val root = JSONObject(jsonText)
                // Accepts both an envelope holding a payload object and a bare payload object.
                val payload = if (root.has("payload")) root.getJSONObject("payload") else root
                val intimacy = payload.getJSONObject("intimacy")
                val greeting = payload.getJSONObject("proactiveGreeting")
                // Optional fields have defaults: syncedAt and levelLabel become empty,
                // entryBodyIntent becomes wave, ttlSeconds becomes 14,400, and entryFaceClip
                // becomes null when absent or blank.
                AndroidLifeBootstrapPayload(
                    schema = payload.getString("schema"),
                    profileId = payload.getString("profileId"),
                    syncedAt = payload.optString("syncedAt", ""),
                    intimacyScore = intimacy.getDouble("score"),
                    levelLabel = intimacy.optString("levelLabel", ""),
                    emotionEnergy = intimacy.getDouble("emotionEnergy"),
                    moodKind = intimacy.getString("moodKind"),
                    proactiveGreetingId = greeting.getString("greetingId"),
                    proactiveGreetingText = greeting.getString("text"),
                    entryBodyIntent = greeting.optString("entryBodyIntent", "wave"),
                    entryFaceClip = greeting.optString("entryFaceClip").takeIf { it.isNotBlank() },
                    ttlSeconds = greeting.optInt("ttlSeconds", 14_400),
                )
            }.getOrNull()
        }
    }
}
