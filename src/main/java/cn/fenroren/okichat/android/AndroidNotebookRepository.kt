/*
 * Sends list, add and delete requests for conversation notebook events through an authenticated
 * executor, and turns each reply into an AndroidNotebookRemoteOutcome passed to a callback. Each
 * public method checks its input, builds a request with requestBuilder and hands it to execute
 * along with its own success parser. execute sorts the executor's outcome: it parses the reply,
 * reports a failure, or passes to retryOrFail, which schedules execute again with the attempt
 * count raised by one. The companion parsers are public and take raw strings, and they turn any
 * malformed reply into null or false instead of throwing.
 */
package cn.fenroren.okichat.android

import java.time.Instant
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Authenticated notebook repository.
 *
 * Sends the profile and conversation scoped headers with each request. Transport
 * failures and 408, 429 or 5xx responses are retried up to [MAX_ATTEMPTS] attempts
 * in total, waiting 250ms before the second and 700ms before the third attempt.
 */
class AndroidNotebookRepository(
    private val httpExecutor: AuthenticatedHttpServing,
    private val eventsEndpoint: HttpUrl = PRODUCTION_EVENTS_ENDPOINT.toHttpUrl(),
    private val deleteEndpoint: HttpUrl = PRODUCTION_DELETE_ENDPOINT.toHttpUrl(),
    private val retryScheduler: AndroidNotebookRetryScheduler = MainLooperNotebookRetryScheduler()
) : AndroidNotebookRemoteServing {

    override fun listEvents(
        profileId: String,
        conversationId: String,
        deviceName: String,
        onComplete: (AndroidNotebookRemoteOutcome) -> Unit
    ) {
        val request = requestBuilder(eventsEndpoint, profileId, conversationId)
            .get()
            .build()
        // If any single event fails parseEvent's checks, parseEvents returns null, so the whole
        // reply becomes a non-retryable NOTEBOOK_EVENTS_INVALID rather than a partial list.
        execute(request, deviceName, attempt = 1, onComplete) { response ->
            parseEvents(response.body.toString(Charsets.UTF_8))?.let(AndroidNotebookRemoteOutcome::Events)
                ?: AndroidNotebookRemoteOutcome.Failure("NOTEBOOK_EVENTS_INVALID", retryable = false)
        }
    }

    override fun addEvent(
        profileId: String,
        conversationId: String,
        content: String,
        deviceName: String,
        onComplete: (AndroidNotebookRemoteOutcome) -> Unit
    ) {
        // Trimming happens before the 2000-character cap, so a 2010-character note with 20
        // surrounding spaces becomes 1990 characters and is sent whole, while whitespace-only
        // input becomes empty.
        val bounded = content.trim().take(2000)
        if (bounded.isEmpty()) {
            // Empty content fails at once, through the same callback and without any network call.
            onComplete(AndroidNotebookRemoteOutcome.Failure("NOTEBOOK_EVENT_EMPTY", retryable = false))
            return
        }
        val body = JSONObject().put("content", bounded).toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = requestBuilder(eventsEndpoint, profileId, conversationId).post(body).build()
        // The trimmed text and the time at which the reply is parsed are used only if the server's
        // event leaves content or createdAt blank, and a reply without saved=true becomes a
        // non-retryable failure.
        execute(request, deviceName, attempt = 1, onComplete) { response ->
            parseSavedEvent(
                raw = response.body.toString(Charsets.UTF_8),
                fallbackContent = bounded,
                fallbackCreatedAtEpochMillis = System.currentTimeMillis()
            )
                ?.let(AndroidNotebookRemoteOutcome::Saved)
                ?: AndroidNotebookRemoteOutcome.Failure("NOTEBOOK_EVENT_LIMIT_OR_INVALID", retryable = false)
        }
    }

    override fun deleteEvent(
        profileId: String,
        conversationId: String,
        eventId: String,
        deviceName: String,
        onComplete: (AndroidNotebookRemoteOutcome) -> Unit
    ) {
        // Ids are held to the same 1..200 length range that parseEvent requires of server ids, so
        // a blank or overlong id fails before any request is made.
        if (eventId.isBlank() || eventId.length > 200) {
            onComplete(AndroidNotebookRemoteOutcome.Failure("NOTEBOOK_EVENT_ID_INVALID", retryable = false))
            return
        }
        val body = JSONObject().put("id", eventId).toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = requestBuilder(deleteEndpoint, profileId, conversationId).post(body).build()
        // A 2xx reply still counts as a rejection unless its JSON carries deleted=true.
        execute(request, deviceName, attempt = 1, onComplete) { response ->
            if (parseDeleted(response.body.toString(Charsets.UTF_8))) {
                AndroidNotebookRemoteOutcome.Deleted
            } else {
                AndroidNotebookRemoteOutcome.Failure("NOTEBOOK_DELETE_REJECTED", retryable = false)
            }
        }
    }

    private fun requestBuilder(
        endpoint: HttpUrl,
        profileId: String,
        conversationId: String
    ): Request.Builder {
        // Every request, including the bodiless GET, carries these JSON headers along with the
        // profile and conversation ids.
        return Request.Builder()
            .url(endpoint)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("x-oki-profile-id", profileId)
            .header("x-oki-conversation-id", conversationId)
    }

    /**
     * Runs one attempt. attempt starts at 1 and is raised only by retryOrFail, parseSuccess runs
     * only on 2xx responses, and every branch ends in either onComplete or retryOrFail.
     */
    private fun execute(
        request: Request,
        deviceName: String,
        attempt: Int,
        onComplete: (AndroidNotebookRemoteOutcome) -> Unit,
        parseSuccess: (AuthenticatedHttpResponse) -> AndroidNotebookRemoteOutcome
    ) {
        // The same request instance is sent again on every retry.
        httpExecutor.execute(request, deviceName) { outcome ->
            when (outcome) {
                // A missing device identity is reported at once and is never retried.
                AuthenticatedHttpOutcome.MissingDeviceIdentity -> onComplete(
                    AndroidNotebookRemoteOutcome.Failure("DEVICE_AUTH_MISSING", retryable = false)
                )
                is AuthenticatedHttpOutcome.TransportFailure -> retryOrFail(
                    request, deviceName, attempt, outcome.code, onComplete, parseSuccess
                )
                is AuthenticatedHttpOutcome.Response -> {
                    val response = outcome.value
                    if (response.isSuccessful) {
                        onComplete(parseSuccess(response))
                        return@execute
                    }
                    // Only timeouts, rate limits and server errors are retried. Any other non-2xx
                    // status fails at once with retryable=false.
                    val retryable =
                        response.code == 408 || response.code == 429 || response.code in 500..599
                    // A code read from the body by extractProtocolFailureCode is preferred, and
                    // otherwise the status is folded in: for example, a 503 without one becomes
                    // NOTEBOOK_HTTP_503.
                    val code = extractProtocolFailureCode(response.body.toString(Charsets.UTF_8))
                        ?: "NOTEBOOK_HTTP_${response.code}"
                    if (retryable) {
                        retryOrFail(request, deviceName, attempt, code, onComplete, parseSuccess)
                    } else {
                        onComplete(AndroidNotebookRemoteOutcome.Failure(code, retryable = false))
                    }
                }
            }
        }
    }

    /**
     * attempt is 1-based. Attempt 1 waits RETRY_DELAYS[0] and runs attempt 2, attempt 2 waits
     * RETRY_DELAYS[1] and runs attempt 3, and attempt 3 reports the last code with retryable=true.
     */
    private fun retryOrFail(
        request: Request,
        deviceName: String,
        attempt: Int,
        code: String,
        onComplete: (AndroidNotebookRemoteOutcome) -> Unit,
        parseSuccess: (AuthenticatedHttpResponse) -> AndroidNotebookRemoteOutcome
    ) {
        if (attempt >= MAX_ATTEMPTS) {
            onComplete(AndroidNotebookRemoteOutcome.Failure(code, retryable = true))
        } else {
            // RETRY_DELAYS needs MAX_ATTEMPTS - 1 entries, or the index for the last retry falls
            // outside the array.
            retryScheduler.schedule(RETRY_DELAYS[attempt - 1]) {
                execute(request, deviceName, attempt + 1, onComplete, parseSuccess)
            }
        }
    }

    companion object {
        const val PRODUCTION_EVENTS_ENDPOINT = "https://api.service.example/v1/oki/notebook/events"
        const val PRODUCTION_DELETE_ENDPOINT =
            "https://api.service.example/v1/oki/notebook/events/delete"

        private const val MAX_ATTEMPTS = 3
        private val RETRY_DELAYS = longArrayOf(250L, 700L)
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()

        /**
         * Requires a top-level events array. A missing array, bad JSON or any one invalid element
         * makes the result null, while an empty array gives an empty list.
         */
        fun parseEvents(raw: String): List<AndroidServerNotebookEvent>? {
            return runCatching {
                val rawEvents = JSONObject(raw).getJSONArray("events")
                (0 until rawEvents.length()).map { index -> parseEvent(rawEvents.getJSONObject(index)) }
            }.getOrNull()
        }

        /**
         * Returns null unless saved is true and the nested event passes parseEvent. A missing
         * source is taken as user_explicit, and because the other fallbacks default to null, a
         * standalone call needs the server to send content and createdAt.
         */
        fun parseSavedEvent(
            raw: String,
            fallbackContent: String? = null,
            fallbackCreatedAtEpochMillis: Long? = null
        ): AndroidServerNotebookEvent? {
            return runCatching {
                val root = JSONObject(raw)
                // This return sits in an inline lambda, so it leaves parseSavedEvent directly with
                // null.
                if (!root.optBoolean("saved")) return null
                parseEvent(
                    root.getJSONObject("event"),
                    fallbackContent = fallbackContent,
                    fallbackSource = "user_explicit",
                    fallbackCreatedAtEpochMillis = fallbackCreatedAtEpochMillis
                )
            }.getOrNull()
        }

        fun parseDeleted(raw: String): Boolean {
            // A missing field or unparsable JSON both count as not deleted.
            return runCatching { JSONObject(raw).optBoolean("deleted") }.getOrDefault(false)
        }

        /**
         * Throws on any invalid field instead of returning null, and each caller wraps it in
         * runCatching to turn that into its own null result.
         */
        private fun parseEvent(
            raw: JSONObject,
            fallbackContent: String? = null,
            fallbackSource: String? = null,
            fallbackCreatedAtEpochMillis: Long? = null
        ): AndroidServerNotebookEvent {
            val id = raw.getString("id").trim()
            // Blank server content falls back to the trimmed caller text, and the result is then
            // checked against the same 1..2000 range as addEvent's cap.
            val content = raw.optString("content").trim().ifEmpty { fallbackContent?.trim().orEmpty() }
            val source = raw.optString("source").trim().ifEmpty { fallbackSource.orEmpty() }
            require(id.length in 1..200)
            require(content.length in 1..2000)
            // Any other source value, or a blank one with no fallback, throws.
            require(source in setOf("user_explicit", "oki_autonomous"))
            // A non-empty createdAt must parse with Instant.parse or the whole event fails. Only a
            // blank one uses the fallback, and requireNotNull throws if no fallback was given.
            val createdAt = raw.optString("createdAt").trim().takeIf { it.isNotEmpty() }?.let {
                Instant.parse(it).toEpochMilli()
            } ?: requireNotNull(fallbackCreatedAtEpochMillis)
            return AndroidServerNotebookEvent(
                id = id,
                content = content,
                source = source,
                createdAtEpochMillis = createdAt
            )
        }
    }
}
