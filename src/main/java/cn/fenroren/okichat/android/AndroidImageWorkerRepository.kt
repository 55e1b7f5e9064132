/*
 * Submits a supported image action as JSON to the worker's submit path, then polls the jobs path
 * for the returned job id through the poll scheduler until the job reports done or failed. Polling
 * also stops on a non-retryable error or when the attempt limit runs out. No state is kept between
 * calls. The attempt count travels as a parameter through each scheduled callback, and polling
 * starts only after a successful submit. Each step ends by calling onComplete or by scheduling one
 * more poll. Every failure carries a code and a retryable flag.
 */
package cn.fenroren.okichat.android

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Submits supported image actions to the image worker and polls the created job
 * until it reports a result, a failure, or the attempt limit is reached.
 */
class AndroidImageWorkerRepository(
    private val httpExecutor: AuthenticatedHttpServing,
    private val endpoint: HttpUrl = PRODUCTION_ENDPOINT.toHttpUrl(),
    private val pollScheduler: AndroidImageWorkerPollScheduler = MainAndroidImageWorkerPollScheduler(),
) : AndroidImageWorkerServing {
    override fun execute(
        action: AndroidServerCapabilityAction,
        fallbackActionId: String,
        triggerText: String,
        profile: AndroidChatProfile,
        history: List<AndroidChatMessage>,
        deviceName: String,
        onComplete: (AndroidImageWorkerOutcome) -> Unit,
    ) {
        // Unsupported action types are rejected before any request is built, and the failure is
        // marked non-retryable.
        if (action.type !in EXECUTABLE_ACTION_TYPES) {
            onComplete(AndroidImageWorkerOutcome.Failure("IMAGE_ACTION_UNSUPPORTED", retryable = false))
            return
        }
        val actionId = action.resolvedActionId(fallbackActionId)
        val body = AndroidImageWorkerContract.requestJson(action, actionId, triggerText, profile, history)
        // A null body from the contract ends the call here, and nothing is sent to the worker.
        if (body == null) {
            onComplete(AndroidImageWorkerOutcome.Failure("IMAGE_REQUEST_INVALID", retryable = false))
            return
        }
        val request = Request.Builder()
            .url(endpoint.newBuilder().addPathSegment("submit").build())
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .header("x-oki-profile-id", profile.profileId)
            .header("x-oki-conversation-id", profile.conversationId)
            .build()
        // The three outcome cases map to missing auth (never retryable), a transport error
        // (retryable), or an HTTP response.
        httpExecutor.execute(request, deviceName) { outcome ->
            when (outcome) {
                AuthenticatedHttpOutcome.MissingDeviceIdentity ->
                    onComplete(AndroidImageWorkerOutcome.Failure("DEVICE_AUTH_MISSING", retryable = false))
                is AuthenticatedHttpOutcome.TransportFailure ->
                    onComplete(AndroidImageWorkerOutcome.Failure("IMAGE_SUBMIT_TRANSPORT", retryable = true))
                is AuthenticatedHttpOutcome.Response -> {
                    val response = outcome.value
                    val text = response.body.toString(Charsets.UTF_8)
                    if (!response.isSuccessful) {
                        // A code taken from the response body wins over the generic one. Retry is
                        // allowed only for 408, 429 or 5xx: a 404 without a body code gives
                        // IMAGE_SUBMIT_HTTP_404, non-retryable, while a 503 gives
                        // IMAGE_SUBMIT_HTTP_503, retryable.
                        val code = extractProtocolFailureCode(text)
                            ?: "IMAGE_SUBMIT_HTTP_${response.code}"
                        onComplete(
                            AndroidImageWorkerOutcome.Failure(
                                code,
                                retryable = response.code == 408 || response.code == 429 ||
                                    response.code in 500..599,
                            ),
                        )
                    } else {
                        // A missing, non-string or blank jobId, or one failing SAFE_JOB_ID, counts
                        // as an invalid submit, because the id becomes a URL path segment when
                        // polling.
                        val jobId = runCatching { JSONObject(text).getString("jobId").trim() }.getOrNull()
                        if (jobId.isNullOrEmpty() || !jobId.matches(SAFE_JOB_ID)) {
                            onComplete(AndroidImageWorkerOutcome.Failure("IMAGE_SUBMIT_INVALID", retryable = false))
                        } else {
                            // The first poll uses attempt 1, so it waits 700 ms before querying
                            // the job.
                            poll(jobId, profile, deviceName, attempt = 1, onComplete = onComplete)
                        }
                    }
                }
            }
        }
    }

    private fun poll(
        jobId: String,
        profile: AndroidChatProfile,
        deviceName: String,
        attempt: Int,
        onComplete: (AndroidImageWorkerOutcome) -> Unit,
    ) {
        // Attempts 1 through 100 run; attempt 101 reports a timeout marked retryable, since the
        // job may still finish.
        if (attempt > MAX_POLL_ATTEMPTS) {
            onComplete(AndroidImageWorkerOutcome.Failure("IMAGE_JOB_TIMEOUT", retryable = true))
            return
        }
        pollScheduler.schedule(pollDelayMillisForAttempt(attempt)) {
            val request = Request.Builder()
                .url(endpoint.newBuilder().addPathSegment("jobs").addPathSegment(jobId).build())
                .get()
                .header("Accept", "application/json")
                .header("x-oki-profile-id", profile.profileId)
                .header("x-oki-conversation-id", profile.conversationId)
                .build()
            httpExecutor.execute(request, deviceName) { outcome ->
                when (outcome) {
                    // Only a missing identity stops polling at once; transport errors consume one
                    // attempt and poll again.
                    AuthenticatedHttpOutcome.MissingDeviceIdentity ->
                        onComplete(AndroidImageWorkerOutcome.Failure("DEVICE_AUTH_MISSING", retryable = false))
                    is AuthenticatedHttpOutcome.TransportFailure ->
                        poll(jobId, profile, deviceName, attempt + 1, onComplete)
                    is AuthenticatedHttpOutcome.Response -> {
                        val response = outcome.value
                        // 401 and 403 end polling, because re-sending the same credentials would
                        // not change the answer, while other non-2xx codes are treated as
                        // transient.
                        if (response.code == 401 || response.code == 403) {
                            val code = extractProtocolFailureCode(response.body.toString(Charsets.UTF_8))
                                ?: "IMAGE_JOB_HTTP_${response.code}"
                            onComplete(AndroidImageWorkerOutcome.Failure(code, retryable = false))
                        } else if (!response.isSuccessful) {
                            poll(jobId, profile, deviceName, attempt + 1, onComplete)
                        } else {
                            val text = response.body.toString(Charsets.UTF_8)
                            // An unparseable body yields a null status, which lands in the else
                            // branch and polls again, as does any status other than done or
                            // failed.
                            val json = runCatching { JSONObject(text) }.getOrNull()
                            when (json?.optString("status")) {
                                "done" -> {
                                    // json is non-null here because a null json gives a null
                                    // status, which cannot match "done". A missing or unparseable
                                    // result is reported as invalid rather than retried.
                                    val result = json!!.optJSONObject("result")
                                        ?.let { AndroidImageWorkerContract.parseResult(it) }
                                    onComplete(
                                        if (result != null) {
                                            AndroidImageWorkerOutcome.Success(result)
                                        } else {
                                            AndroidImageWorkerOutcome.Failure(
                                                "IMAGE_JOB_RESULT_INVALID",
                                                retryable = false,
                                            )
                                        },
                                    )
                                }
                                "failed" -> {
                                    // A blank error field falls back to IMAGE_JOB_FAILED.
                                    val error = json!!.optString("error").trim()
                                    onComplete(
                                        AndroidImageWorkerOutcome.Failure(
                                            error.ifEmpty { "IMAGE_JOB_FAILED" },
                                            retryable = false,
                                        ),
                                    )
                                }
                                else -> poll(jobId, profile, deviceName, attempt + 1, onComplete)
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Default base URL, to which the submit and jobs path segments are appended.
         */
        const val PRODUCTION_ENDPOINT = "https://api.imageworker.example/v1/image-worker"
        const val INITIAL_POLL_DELAY_MILLIS = 700L

        private const val MAX_POLL_ATTEMPTS = 100
        private const val SECOND_POLL_DELAY_MILLIS = 1_100L
        private const val STEADY_POLL_DELAY_MILLIS = 1_800L

        /**
         * Attempt 1 waits 700 ms, attempt 2 waits 1100, attempts 3 to 5 wait 1400, and later
         * attempts wait 1800. Over all 100 attempts, scheduled waiting alone totals
         * 700+1100+3×1400+95×1800 = 177000 ms, about three minutes.
         */
        internal fun pollDelayMillisForAttempt(attempt: Int): Long =
            when {
                attempt <= 1 -> INITIAL_POLL_DELAY_MILLIS
                attempt == 2 -> SECOND_POLL_DELAY_MILLIS
                attempt <= 5 -> 1_400L
                else -> STEADY_POLL_DELAY_MILLIS
            }
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
        /**
         * Allows 1 to 180 letters, digits, dots, underscores, colons or hyphens, so an id cannot
         * carry a slash or whitespace into the jobs URL.
         */
        private val SAFE_JOB_ID = Regex("^[A-Za-z0-9._:-]{1,180}$")
        /**
         * Only these three action types pass the check at the start of execute.
         */
        private val EXECUTABLE_ACTION_TYPES = setOf(
            "oki_selfie.capture",
            "create_image.generate",
            "edit_image.edit",
        )
    }
}
