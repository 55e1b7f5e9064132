/*
 * Sends a music-generation request to a job endpoint and reports the result asynchronously.
 * execute checks the action, fills in defaults and posts the job. The callback from httpExecutor
 * then either finishes at once or hands the job id to poll. poll reschedules itself through
 * pollScheduler, raising its attempt counter on each retry. Both paths send a "completed" job to
 * handleCompleted, which builds a chat message with one audio attachment and a separate
 * announcement message. Every branch ends by calling onComplete, scheduling another poll, or
 * delegating to handleCompleted.
 */
package cn.fenroren.okichat.android

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * endpoint is the POST target for new jobs and also the base URL for polls, where the job id is
 * appended as an extra path segment.
 */
class AndroidMusicJobRepository(
    private val httpExecutor: AuthenticatedHttpServing,
    private val endpoint: HttpUrl = PRODUCTION_ENDPOINT.toHttpUrl(),
    private val pollScheduler: AndroidMusicJobPollScheduler = MainAndroidMusicJobPollScheduler()
) : AndroidMusicJobServing {

    /**
     * Nothing is retried here: a failed or rejected submission ends the call. onSubmissionAccepted
     * fires only when the first reply is neither "completed" nor "failed", so an immediately
     * completed job never triggers it.
     */
    override fun execute(
        action: AndroidServerCapabilityAction,
        fallbackActionId: String,
        triggerText: String,
        profile: AndroidChatProfile,
        deviceName: String,
        onSubmissionAccepted: (() -> Unit)?,
        onComplete: (AndroidMusicJobOutcome) -> Unit
    ) {
        // The isMusicAction flag and one of the two type strings must both hold; otherwise the
        // call fails before any request is built.
        if (!action.isMusicAction || action.type !in setOf("music.generate", "create_music.generate")) {
            onComplete(AndroidMusicJobOutcome.Failure("MUSIC_ACTION_UNSUPPORTED", null, false))
            return
        }
        val actionId = action.resolvedActionId(fallbackActionId)
        // A blank or missing pipeline becomes "instrumental_music". Only the names in
        // SFX_PIPELINES switch the duration and autoplay defaults to their sound-effect values.
        val pipeline = action.pipeline?.trim()?.takeIf { it.isNotEmpty() } ?: "instrumental_music"
        val isSfx = pipeline in SFX_PIPELINES
        // The title falls back to the first 18 characters of the trimmed trigger text. A
        // 30-character trigger therefore yields its first 18 characters, and an empty trigger
        // yields the fixed default string.
        val title = action.title?.trim()?.takeIf { it.isNotEmpty() }
            ?: triggerText.trim().take(18).ifEmpty { "专属旋律" }
        val brief = action.brief?.trim()?.takeIf { it.isNotEmpty() }
            ?: triggerText.trim().ifEmpty { title }
        // The range is inclusive. A missing value, or one such as 0.2 or 900, becomes 5.0 for
        // sound effects and 15.0 otherwise.
        val durationSeconds = action.durationSeconds?.takeIf { it in 0.5..600.0 } ?: if (isSfx) 5.0 else 15.0
        val autoplayPolicy = action.autoplayPolicy?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (isSfx) "autoplay_after_announcement" else "ask_before_play"
        // The server always receives type "music.generate", even when the action used
        // "create_music.generate", and requirements_confirmed is always true.
        val actionPayload = JSONObject()
            .put("action_id", actionId)
            .put("type", "music.generate")
            .put("title", title)
            .put("pipeline", pipeline)
            .put("brief", brief)
            .put("duration_seconds", durationSeconds)
            .put("autoplay_policy", autoplayPolicy)
            .put("requirements_confirmed", true)
        action.okiGender?.let { actionPayload.put("oki_gender", it) }

        // Profile and conversation ids go out under both camelCase and snake_case keys, and again
        // as headers on the request.
        val body = JSONObject()
            .put("profileID", profile.profileId)
            .put("profile_id", profile.profileId)
            .put("conversationID", profile.conversationId)
            .put("conversation_id", profile.conversationId)
            .put("action", actionPayload)

        val request = Request.Builder()
            .url(endpoint)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("x-oki-profile-id", profile.profileId)
            .header("x-oki-conversation-id", profile.conversationId)
            .build()

        // 首次提交失败时不自动重放：传输失败与非成功响应直接结束。
        httpExecutor.execute(request, deviceName) { outcome ->
            when (outcome) {
                AuthenticatedHttpOutcome.MissingDeviceIdentity -> {
                    onComplete(AndroidMusicJobOutcome.Failure("DEVICE_AUTH_MISSING", null, false))
                }
                is AuthenticatedHttpOutcome.TransportFailure -> {
                    // A transport failure is the only submission failure built with true as the
                    // third argument.
                    onComplete(AndroidMusicJobOutcome.Failure("MUSIC_JOB_TRANSPORT", null, true))
                }
                is AuthenticatedHttpOutcome.Response -> {
                    val response = outcome.value
                    // For 401 and 403 the body is not parsed, so the result is always
                    // MUSIC_JOB_HTTP_401 or MUSIC_JOB_HTTP_403.
                    if (response.code == 401 || response.code == 403) {
                        onComplete(AndroidMusicJobOutcome.Failure("MUSIC_JOB_HTTP_${response.code}", null, false))
                        return@execute
                    }
                    if (!response.isSuccessful) {
                        // A protocol failure code found in the body takes precedence. Otherwise
                        // the HTTP status is used, so a 500 gives "MUSIC_JOB_HTTP_500".
                        val failureCode = extractProtocolFailureCode(response.body.toString(Charsets.UTF_8))
                        onComplete(AndroidMusicJobOutcome.Failure(failureCode ?: "MUSIC_JOB_HTTP_${response.code}", null, false))
                        return@execute
                    }

                    val responseText = response.body.toString(Charsets.UTF_8)
                    val root = runCatching { JSONObject(responseText) }.getOrNull()
                    // The job can be nested under "job" or be the root object itself. Only a body
                    // that is not a JSON object fails here.
                    val job = root?.optJSONObject("job") ?: root ?: run {
                        onComplete(AndroidMusicJobOutcome.Failure("MUSIC_JOB_INVALID_RESPONSE", null, false))
                        return@execute
                    }

                    val status = job.optString("status")
                    // The id is taken from jobID, then job_id, then actionId. It becomes the path
                    // segment for every poll.
                    val jobId = job.optString("jobID").ifEmpty { job.optString("job_id") }.ifEmpty { actionId }

                    if (status == "completed") {
                        handleCompleted(job, actionId, title, pipeline, isSfx, onComplete)
                    } else if (status == "failed") {
                        val errorMessage = job.optString("error").takeIf { it.isNotBlank() }
                        onComplete(AndroidMusicJobOutcome.Failure("MUSIC_JOB_FAILED", errorMessage, false))
                    } else {
                        // 服务端已接受任务：通知调用方后轮询同一任务，不再重新创建。
                        onSubmissionAccepted?.invoke()
                        // Polling starts at attempt 1 and reuses the accepted job rather than
                        // posting again.
                        poll(jobId, actionId, title, pipeline, isSfx, profile, deviceName, 1, onComplete)
                    }
                }
            }
        }
    }

    /**
     * Each call first checks the attempt budget, then waits POLL_DELAY_MILLIS before sending a
     * GET. With 400 attempts at 2500 ms, a timeout comes no sooner than 1,000 seconds plus request
     * time.
     */
    private fun poll(
        jobId: String,
        actionId: String,
        title: String,
        pipeline: String,
        isSFX: Boolean,
        profile: AndroidChatProfile,
        deviceName: String,
        attempt: Int,
        onComplete: (AndroidMusicJobOutcome) -> Unit
    ) {
        // Attempt 401 fails without sending a request, so at most 400 GETs are made.
        if (attempt > MAX_POLL_ATTEMPTS) {
            onComplete(AndroidMusicJobOutcome.Failure("MUSIC_JOB_TIMEOUT", "这次生成等待超时。", true))
            return
        }
        pollScheduler.schedule(POLL_DELAY_MILLIS) {
            val request = Request.Builder()
                .url(endpoint.newBuilder().addPathSegment(jobId).build())
                .get()
                .header("Accept", "application/json")
                .header("x-oki-profile-id", profile.profileId)
                .header("x-oki-conversation-id", profile.conversationId)
                .build()

            httpExecutor.execute(request, deviceName) { outcome ->
                when (outcome) {
                    // A missing device identity ends polling at once instead of spending an
                    // attempt.
                    AuthenticatedHttpOutcome.MissingDeviceIdentity -> {
                        onComplete(AndroidMusicJobOutcome.Failure("DEVICE_AUTH_MISSING", null, false))
                    }
                    is AuthenticatedHttpOutcome.TransportFailure -> {
                        // 网络波动只消耗本轮观察，绝不重放业务 POST。
                        poll(jobId, actionId, title, pipeline, isSFX, profile, deviceName, attempt + 1, onComplete)
                    }
                    is AuthenticatedHttpOutcome.Response -> {
                        val response = outcome.value
                        if (response.code == 401 || response.code == 403) {
                            onComplete(AndroidMusicJobOutcome.Failure("MUSIC_JOB_HTTP_${response.code}", null, false))
                            return@execute
                        }
                        // Any other 4xx is final, except 408 and 429. Those two, like 5xx, fall
                        // through to the retry below.
                        if (response.code in 400..499 && response.code != 408 && response.code != 429) {
                            val failureCode = extractProtocolFailureCode(response.body.toString(Charsets.UTF_8))
                            onComplete(AndroidMusicJobOutcome.Failure(failureCode ?: "MUSIC_JOB_HTTP_${response.code}", null, false))
                            return@execute
                        }
                        // isSuccessful covers only 2xx, so 408, 429, 5xx and any other non-2xx
                        // status spend one attempt and poll again.
                        if (!response.isSuccessful) {
                            poll(jobId, actionId, title, pipeline, isSFX, profile, deviceName, attempt + 1, onComplete)
                            return@execute
                        }

                        val responseText = response.body.toString(Charsets.UTF_8)
                        val root = runCatching { JSONObject(responseText) }.getOrNull()
                        // Unlike at submission, a reply that is not a JSON object only spends an
                        // attempt and does not end the job.
                        val job = root?.optJSONObject("job") ?: root ?: run {
                            poll(jobId, actionId, title, pipeline, isSFX, profile, deviceName, attempt + 1, onComplete)
                            return@execute
                        }

                        val status = job.optString("status")
                        if (status == "completed") {
                            handleCompleted(job, actionId, title, pipeline, isSFX, onComplete)
                        } else if (status == "failed") {
                            val errorMessage = job.optString("error").takeIf { it.isNotBlank() }
                            onComplete(AndroidMusicJobOutcome.Failure("MUSIC_JOB_FAILED", errorMessage, false))
                        } else {
                            // Any status other than "completed" or "failed", including an empty
                            // one, counts as still running.
                            poll(jobId, actionId, title, pipeline, isSFX, profile, deviceName, attempt + 1, onComplete)
                        }
                    }
                }
            }
        }
    }

    /**
     * Each attachment field is read from its camelCase key, then its snake_case key, with a
     * default when both are empty. A missing "attachment" object therefore produces an attachment
     * built entirely from defaults.
     */
    private fun handleCompleted(
        job: JSONObject,
        actionId: String,
        fallbackTitle: String,
        fallbackPipeline: String,
        isSFX: Boolean,
        onComplete: (AndroidMusicJobOutcome) -> Unit
    ) {
        val attachment = job.optJSONObject("attachment")
        // Without a server asset id, the id is derived from the action, e.g. "music-asset-a1" for
        // actionId "a1".
        val assetId = attachment?.let {
            it.optString("assetID").ifEmpty { it.optString("asset_id") }
        }?.takeIf { it.isNotEmpty() } ?: "music-asset-$actionId"

        val mimeType = attachment?.let {
            it.optString("mimeType").ifEmpty { it.optString("mime_type") }
        }?.takeIf { it.isNotEmpty() } ?: "audio/wav"

        val remoteURL = attachment?.let {
            it.optString("remoteURL").ifEmpty { it.optString("remote_url") }
        }?.takeIf { it.isNotEmpty() }

        val remoteObjectKey = attachment?.let {
            it.optString("remoteObjectKey").ifEmpty { it.optString("remote_object_key") }
        }?.takeIf { it.isNotEmpty() }

        val sha256Raw = attachment?.optString("sha256")?.trim()?.takeIf { it.isNotBlank() }
            ?: "0".repeat(64)
        // Only 64 lowercase hex characters pass the check. Uppercase hex or a wrong length is
        // replaced by 64 "0" characters.
        val sha256 = if (sha256Raw.matches(Regex("[a-f0-9]{64}"))) sha256Raw else "0".repeat(64)

        val byteSize = attachment?.let {
            // If byteSize is present, byte_size is never consulted, even when byteSize is not
            // numeric and optInt returns 0.
            if (it.has("byteSize")) it.optInt("byteSize", 0) else it.optInt("byte_size", 0)
        } ?: 0
        // Candidates are checked in order: attachment durationSeconds, attachment
        // duration_seconds, job durationSeconds, job duration_seconds, then 15.0, skipping values
        // that are not positive. With attachment durationSeconds 0 and job duration_seconds 8.2,
        // the result is 8.2.
        val durationSeconds = attachment?.let { a ->
            a.optDouble("durationSeconds").takeIf { a.has("durationSeconds") && it > 0 }
                ?: a.optDouble("duration_seconds").takeIf { a.has("duration_seconds") && it > 0 }
        }
            ?: job.optDouble("durationSeconds").takeIf { job.has("durationSeconds") && it > 0 }
            ?: job.optDouble("duration_seconds").takeIf { job.has("duration_seconds") && it > 0 }
            ?: 15.0

        val title = job.optString("title").ifEmpty { fallbackTitle }
        val pipeline = job.optString("pipeline").ifEmpty { fallbackPipeline }
        // Only the camelCase key is read here. The fallback comes from isSFX, not from the policy
        // that was submitted.
        val autoplayPolicy = job.optString("autoplayPolicy").ifEmpty {
            if (isSFX) "autoplay_after_announcement" else "ask_before_play"
        }
        // The id is read again from the completed job, so a server id wins over the actionId
        // fallback used for polling.
        val jobId = job.optString("jobID").ifEmpty { job.optString("job_id") }.ifEmpty { actionId }

        val chatAttachment = AndroidChatAttachment(
            assetId = assetId,
            kind = AndroidAttachmentKind.AUDIO,
            mimeType = mimeType,
            byteSize = byteSize,
            sha256 = sha256,
            durationSeconds = durationSeconds,
            remoteObjectKey = remoteObjectKey,
            remoteUrl = remoteURL,
            uploadStatus = AndroidAttachmentUploadStatus.UPLOADED,
            source = "tool_small_music:$jobId",
            title = title,
            pipeline = pipeline,
            autoplayPolicy = autoplayPolicy,
            jobId = jobId,
            audioKind = if (isSFX) "sfx" else "music"
        )

        // The message and the attachment share the same source tag, which includes the job id.
        val message = AndroidChatMessage(
            text = title,
            sender = AndroidChatSender.OKI,
            attachments = listOf(chatAttachment),
            source = "tool_small_music:$jobId"
        )

        // The announcement text depends on isSFX, in step with the autoplay defaults chosen above.
        val announcementText = if (isSFX) {
            "“$title”已经做好了，我播给你听。"
        } else {
            "“$title”已经做好了，要我现在播放吗？"
        }
        val announcement = AndroidChatMessage(
            sender = AndroidChatSender.OKI,
            text = announcementText,
            source = "tool_small_music_announcement"
        )

        onComplete(AndroidMusicJobOutcome.Success(message, announcement))
    }

    companion object {
        const val PRODUCTION_ENDPOINT = "https://api.music-service.example/v1/music/jobs"
        private const val POLL_DELAY_MILLIS = 2500L
        /**
         * Together with POLL_DELAY_MILLIS, this caps polling at 400 requests spaced 2.5 seconds
         * apart.
         */
        private const val MAX_POLL_ATTEMPTS = 400

        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
        /**
         * Membership in this set makes isSFX true, which changes the duration, autoplay policy,
         * audioKind and announcement.
         */
        private val SFX_PIPELINES = setOf("environment_sfx", "animal_sfx")
    }
}
