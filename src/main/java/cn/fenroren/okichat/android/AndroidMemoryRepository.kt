/*
 * Reads, saves and clears a profile's portrait, and lists and forgets its stored memories, through
 * an authenticated HTTP executor. Each public method first checks the profile id, builds a JSON
 * request with requestBuilder, and hands it to executeAttempt together with a lambda that turns a
 * successful response into an AndroidMemoryOutcome. executeAttempt maps the executor's outcome;
 * transport failures and retryable HTTP statuses go to retryOrFail, which uses retryScheduler to
 * rerun executeAttempt with the attempt number raised by one. Every path either calls onComplete
 * with one outcome or schedules a retry, so results arrive only through the callback.
 */
package cn.fenroren.okichat.android

import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Endpoints and the retry scheduler are constructor parameters with defaults, so callers can point
 * requests elsewhere or run retries without delay.
 */
internal class AndroidMemoryRepository(
    private val httpExecutor: AuthenticatedHttpServing,
    private val portraitEndpoint: HttpUrl = "https://api.memory-service.example/v1/oki/portrait".toHttpUrl(),
    private val clearEndpoint: HttpUrl = "https://api.memory-service.example/v1/oki/portrait/clear".toHttpUrl(),
    private val memoriesEndpoint: HttpUrl = "https://api.memory-service.example/v1/oki/memories".toHttpUrl(),
    private val forgetEndpoint: HttpUrl = "https://api.memory-service.example/v1/oki/memories/forget".toHttpUrl(),
    private val retryScheduler: AndroidMemoryRetryScheduler = MainLooperMemoryRetryScheduler(),
) : AndroidMemoryServing {

    /**
     * An invalid profile id is reported at once through onComplete, without any network call.
     */
    override fun loadPortrait(
        profileId: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    ) {
        if (!AndroidMemoryContract.validProfileId(profileId)) {
            onComplete(AndroidMemoryOutcome.Failure("MEMORY_PROFILE_INVALID", retried = false))
            return
        }
        val request = requestBuilder(portraitEndpoint, profileId).get().build()
        executeAttempt(request, deviceName, attempt = 1, onComplete) { response ->
            val payload = runCatching {
                // A body that is not a JSON object gives MEMORY_PORTRAIT_INVALID with retried =
                // false, even though the HTTP status was successful.
                JSONObject(response.body.toString(Charsets.UTF_8))
            }.getOrNull() ?: return@executeAttempt AndroidMemoryOutcome.Failure(
                "MEMORY_PORTRAIT_INVALID",
                retried = false,
            )
            // A reply without a "portrait" object counts as success and yields a portrait whose
            // content and updatedAt are both empty strings.
            val portrait = payload.optJSONObject("portrait") ?: return@executeAttempt AndroidMemoryOutcome.Portrait(
                AndroidUserPortrait(content = "", updatedAt = ""),
            )
            AndroidMemoryOutcome.Portrait(
                AndroidUserPortrait(
                    content = portrait.optCleanString("content"),
                    updatedAt = portrait.optCleanString("updatedAt"),
                    conversationTopic = portrait.optJSONObject("conversationTopic")
                        ?.let { value ->
                            val content = value.optCleanString("content").takeIf(String::isNotEmpty)
                                ?: return@let null
                            // A topic is kept only when its trimmed content is non-empty;
                            // otherwise conversationTopic is null.
                            AndroidConversationTopic(
                                content = content,
                                updatedAt = value.optCleanString("updatedAt"),
                            )
                        },
                ),
            )
        }
    }

    override fun listMemories(
        profileId: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    ) {
        if (!AndroidMemoryContract.validProfileId(profileId)) {
            onComplete(AndroidMemoryOutcome.Failure("MEMORY_PROFILE_INVALID", retried = false))
            return
        }
        val request = requestBuilder(memoriesEndpoint, profileId).get().build()
        executeAttempt(request, deviceName, attempt = 1, onComplete) { response ->
            val payload = runCatching {
                JSONObject(response.body.toString(Charsets.UTF_8))
            }.getOrNull() ?: return@executeAttempt AndroidMemoryOutcome.Failure(
                "MEMORY_LIST_INVALID",
                retried = false,
            )
            // A missing or non-array "memories" field gives an empty list rather than a failure.
            val memories = payload.optJSONArray("memories")
            val parsed = buildList {
                if (memories != null) {
                    for (index in 0 until memories.length()) {
                        // Entries that are not objects, or whose cleaned id or summary is empty,
                        // are skipped silently, so the list can be shorter than the server's
                        // array.
                        val value = memories.optJSONObject(index) ?: continue
                        val id = value.optCleanString("id")
                        val summary = value.optCleanString("summary")
                        if (id.isNotEmpty() && summary.isNotEmpty()) {
                            add(AndroidServerMemory(
                                id = id,
                                summary = summary,
                                kind = value.optCleanString("kind"),
                                updatedAt = value.optCleanString("updatedAt"),
                            ))
                        }
                    }
                }
            }
            AndroidMemoryOutcome.Memories(parsed)
        }
    }

    // Missing keys, JSON nulls and literal "null" strings all read as empty.
    private fun org.json.JSONObject.optCleanString(key: String): String {
        // isNull is true both for an absent key and for a JSON null.
        if (isNull(key)) return ""
        // For example, "  NULL " trims to "NULL", matches "null" ignoring case and becomes "".
        return optString(key).trim().takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()
    }

    override fun forgetMemory(
        profileId: String,
        id: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    ) {
        // The id is trimmed before it is checked and sent; a blank id is rejected with the same
        // code as a bad profile id.
        val trimmedId = id.trim()
        if (!AndroidMemoryContract.validProfileId(profileId) || trimmedId.isEmpty()) {
            onComplete(AndroidMemoryOutcome.Failure("MEMORY_PROFILE_INVALID", retried = false))
            return
        }
        val body = JSONObject().put("id", trimmedId).toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = requestBuilder(forgetEndpoint, profileId).post(body).build()
        executeAttempt(request, deviceName, attempt = 1, onComplete) { response ->
            AndroidMemoryOutcome.Forgotten(
                runCatching { JSONObject(response.body.toString(Charsets.UTF_8)).optInt("deleted", 1) }.getOrDefault(1),
            )
        }
    }

    override fun savePortrait(
        profileId: String,
        content: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    ) {
        if (!AndroidMemoryContract.validProfileId(profileId)) {
            onComplete(AndroidMemoryOutcome.Failure("MEMORY_PROFILE_INVALID", retried = false))
            return
        }
        // Content is sent as given, without trimming, so an empty string is posted as it is.
        val body = JSONObject().put("content", content).toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = requestBuilder(portraitEndpoint, profileId).post(body).build()
        executeAttempt(request, deviceName, attempt = 1, onComplete) {
            AndroidMemoryOutcome.Changed
        }
    }

    override fun clearPortrait(
        profileId: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    ) {
        if (!AndroidMemoryContract.validProfileId(profileId)) {
            onComplete(AndroidMemoryOutcome.Failure("MEMORY_PROFILE_INVALID", retried = false))
            return
        }
        // Clearing posts the empty object "{}" to the separate clear endpoint.
        val body = JSONObject().toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = requestBuilder(clearEndpoint, profileId).post(body).build()
        executeAttempt(request, deviceName, attempt = 1, onComplete) {
            AndroidMemoryOutcome.Changed
        }
    }

    /**
     * The profile id travels only in the x-oki-profile-id header, never in the URL or body. The
     * same headers are set on every request.
     */
    private fun requestBuilder(endpoint: HttpUrl, profileId: String): Request.Builder {
        return Request.Builder()
            .url(endpoint)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("x-oki-profile-id", profileId)
    }

    private fun executeAttempt(
        request: Request,
        deviceName: String,
        attempt: Int,
        onComplete: (AndroidMemoryOutcome) -> Unit,
        parseSuccess: (AuthenticatedHttpResponse) -> AndroidMemoryOutcome,
    ) {
        // The same built Request is reused on each attempt.
        httpExecutor.execute(request, deviceName) { outcome ->
            when (outcome) {
                // A missing device identity is never retried, since another attempt would meet the
                // same state.
                AuthenticatedHttpOutcome.MissingDeviceIdentity -> {
                    onComplete(AndroidMemoryOutcome.Failure("DEVICE_AUTH_MISSING", retried = false))
                }
                is AuthenticatedHttpOutcome.TransportFailure -> {
                    retryOrFail(
                        request = request,
                        deviceName = deviceName,
                        attempt = attempt,
                        errorCode = "MEMORY_TRANSPORT",
                        onComplete = onComplete,
                        parseSuccess = parseSuccess,
                    )
                }
                is AuthenticatedHttpOutcome.Response -> {
                    val response = outcome.value
                    // Any parse failure inside parseSuccess is returned as that lambda's own
                    // Failure outcome; a response is not retried after it has succeeded.
                    if (response.isSuccessful) {
                        onComplete(parseSuccess(response))
                        return@execute
                    }
                    // For example, 408, 429 and 503 are retried, but 400, 401 and 404 are not.
                    val retryable =
                        response.code == 408 ||
                            response.code == 429 ||
                            response.code in 500..599
                    // When extractProtocolFailureCode returns null, the status gives the code,
                    // e.g. a 503 becomes "MEMORY_HTTP_503".
                    val code = extractProtocolFailureCode(response.body.toString(Charsets.UTF_8))
                        ?: "MEMORY_HTTP_${response.code}"
                    if (retryable) {
                        retryOrFail(
                            request = request,
                            deviceName = deviceName,
                            attempt = attempt,
                            errorCode = code,
                            onComplete = onComplete,
                            parseSuccess = parseSuccess,
                        )
                    } else {
                        // Non-retryable statuses fail on the first attempt with retried = false.
                        onComplete(AndroidMemoryOutcome.Failure(code, retried = false))
                    }
                }
            }
        }
    }

    private fun retryOrFail(
        request: Request,
        deviceName: String,
        attempt: Int,
        errorCode: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
        parseSuccess: (AuthenticatedHttpResponse) -> AndroidMemoryOutcome,
    ) {
        // With MAX_ATTEMPTS = 2, a 500 on attempt 1 schedules attempt 2 after 300 ms; a second 500
        // ends with Failure("MEMORY_HTTP_500", retried = true).
        if (attempt >= MAX_ATTEMPTS) {
            onComplete(AndroidMemoryOutcome.Failure(errorCode, retried = true))
            return
        }
        // The next attempt runs on whatever thread the scheduler uses; the default is
        // MainLooperMemoryRetryScheduler.
        retryScheduler.schedule(RETRY_DELAY_MILLIS) {
            executeAttempt(
                request = request,
                deviceName = deviceName,
                attempt = attempt + 1,
                onComplete = onComplete,
                parseSuccess = parseSuccess,
            )
        }
    }

    companion object {
        /**
         * Counts the first try, so at most one retry is made.
         */
        private const val MAX_ATTEMPTS = 2
        private const val RETRY_DELAY_MILLIS = 300L
        /**
         * Shared by every POST body built in this class.
         */
        val JSON_MEDIA_TYPE = "application/json".toMediaType()

        /**
         * Builds the repository with the default endpoints and scheduler and a client whose
         * whole-call timeout is AndroidMemoryContract.REQUEST_TIMEOUT_SECONDS.
         */
        fun production(tokenProvider: DeviceTokenProvider): AndroidMemoryRepository {
            return AndroidMemoryRepository(
                httpExecutor = AuthenticatedHttpExecutor(
                    tokenProvider = tokenProvider,
                    httpClient = AndroidHttpClientFactory.newApiClientBuilder()
                        .callTimeout(AndroidMemoryContract.REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .build(),
                ),
            )
        }
    }
}
