/*
 * Uploads one chat attachment in three steps: an authenticated init call to the backend, a direct
 * PUT of the bytes to the URL named in the init reply, and an authenticated complete call that
 * returns the server's attachment record. Each step runs asynchronously and hands its result to a
 * callback that starts the next step, so control flows through nested lambdas and each branch ends
 * in one onComplete call. Backend calls go through backendExecutor with up to three attempts,
 * while the PUT uses its own OkHttp client with up to two. Both wait through retryScheduler
 * between attempts. Every server reply is checked against what was sent before moving on, and any
 * mismatch ends the upload with a Failure naming the phase and a code.
 */
package cn.fenroren.okichat.android

import java.io.IOException
import java.security.MessageDigest
import java.time.Duration
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Holds no mutable state. Each upload carries its progress in the closures it passes along, so
 * concurrent uploads share only the injected client, executor and scheduler.
 */
internal class AndroidMediaUploadRepository(
    private val backendExecutor: AuthenticatedHttpServing,
    private val objectClient: OkHttpClient =
        AndroidHttpClientFactory.newExternalRawClientBuilder()
            .callTimeout(Duration.ofSeconds(40))
            .build(),
    private val initEndpoint: HttpUrl = "https://api.media-service.example/v1/uploads/init".toHttpUrl(),
    private val completeEndpoint: HttpUrl = "https://api.media-service.example/v1/uploads/complete".toHttpUrl(),
    private val retryScheduler: AndroidMediaRetryScheduler = MainLooperMediaRetryScheduler(),
) : AndroidMediaUploading {
    /**
     * Fails without any network call when the local checks fail. Otherwise it sends metadata
     * first, so the backend can hand out an upload URL and a size limit before any bytes leave the
     * device.
     */
    override fun upload(
        conversationId: String,
        attachment: AndroidChatAttachment,
        data: ByteArray,
        deviceName: String,
        onComplete: (AndroidMediaUploadOutcome) -> Unit,
    ) {
        if (!validateLocal(attachment, data)) {
            onComplete(
                AndroidMediaUploadOutcome.Failure(
                    "validate",
                    "MEDIA_ATTACHMENT_INVALID",
                    false,
                ),
            )
            return
        }
        // byteSize comes from the data array, which validateLocal has already matched to
        // attachment.byteSize. The same size and digest are sent again in the complete call.
        val initBody = JSONObject()
            .put("apiVersion", UPLOAD_API_VERSION)
            .put("conversationID", conversationId)
            .put("assetID", attachment.assetId)
            .put("kind", attachment.kind.wireValue)
            .put("mimeType", attachment.mimeType)
            .put("byteSize", data.size)
            .put("sha256", attachment.sha256)
        // Optional metadata is added only when set, so absent fields are left out of the JSON
        // rather than sent as null.
        attachment.width?.let { initBody.put("width", it) }
        attachment.height?.let { initBody.put("height", it) }
        attachment.durationSeconds?.let { initBody.put("durationSeconds", it) }
        attachment.source?.let { initBody.put("source", it) }
        executeBackend(
            backendRequest(initEndpoint, initBody),
            deviceName,
            "upload_init",
            1,
        ) { initStep ->
            val initialized = (initStep as? MediaStep.Success)?.body?.let(::parseInit)
            // initialized is null both when the step failed and when a successful body could not
            // be parsed. The step's own failure is preferred, so transport and HTTP codes reach
            // the caller, and only an unparseable success becomes MEDIA_UPLOAD_INIT_INVALID.
            if (initialized == null) {
                onComplete(
                    (initStep as? MediaStep.Failure)?.outcome
                        ?: AndroidMediaUploadOutcome.Failure(
                            "upload_init",
                            "MEDIA_UPLOAD_INIT_INVALID",
                            false,
                        ),
                )
                return@executeBackend
            }
            // The reply must echo the version and asset, offer PUT, allow at least data.size
            // bytes, and name a conversation matching CANONICAL_CONVERSATION. For example, a
            // maxByteSize of 1000 with 1200 bytes of data is rejected here, before any upload.
            if (
                initialized.apiVersion != UPLOAD_API_VERSION ||
                initialized.assetId != attachment.assetId ||
                initialized.uploadMethod != "PUT" ||
                initialized.maxByteSize < data.size ||
                !CANONICAL_CONVERSATION.matches(initialized.conversationId)
            ) {
                onComplete(
                    AndroidMediaUploadOutcome.Failure(
                        "upload_init",
                        "MEDIA_UPLOAD_INIT_INVALID",
                        false,
                    ),
                )
                return@executeBackend
            }
            // toHttpUrl throws on a malformed string, which runCatching turns into null, and
            // takeIf drops non-HTTPS URLs. Both cases end as MEDIA_UPLOAD_URL_INVALID under the
            // upload_put phase.
            val uploadUrl = runCatching { initialized.uploadUrl.toHttpUrl() }.getOrNull()
                ?.takeIf { it.isHttps }
            if (uploadUrl == null) {
                onComplete(
                    AndroidMediaUploadOutcome.Failure(
                        "upload_put",
                        "MEDIA_UPLOAD_URL_INVALID",
                        false,
                    ),
                )
                return@executeBackend
            }
            val put = Request.Builder()
                .url(uploadUrl)
                .put(data.toRequestBody(attachment.mimeType.toMediaType()))
            // Headers demanded by the init reply are copied onto the PUT as given. header()
            // replaces any earlier value of the same name.
            initialized.requiredHeaders.forEach { (name, value) -> put.header(name, value) }
            // A null callback argument means the PUT succeeded. A non-null value is already a
            // finished Failure and is passed straight through.
            executeObjectPut(put.build(), 1) { putFailure ->
                if (putFailure != null) {
                    onComplete(putFailure)
                    return@executeObjectPut
                }
                // The upload ID is the last path segment of the presigned upload URL.
                val uploadId = uploadUrl.pathSegments.lastOrNull()
                    ?.takeIf { value -> value.isNotBlank() }
                // A URL ending in a slash yields an empty last segment, so it fails here with
                // MEDIA_UPLOAD_ID_INVALID even though the bytes have already been sent.
                if (uploadId == null) {
                    onComplete(
                        AndroidMediaUploadOutcome.Failure(
                            "upload_complete",
                            "MEDIA_UPLOAD_ID_INVALID",
                            false,
                        ),
                    )
                    return@executeObjectPut
                }
                // The complete call takes the remote object key from the init reply, not from the
                // attachment.
                executeBackend(
                    backendRequest(
                        completeEndpoint,
                        JSONObject()
                            .put("apiVersion", UPLOAD_API_VERSION)
                            .put("uploadID", uploadId)
                            .put("assetID", attachment.assetId)
                            .put("remoteObjectKey", initialized.remoteObjectKey)
                            .put("byteSize", data.size)
                            .put("sha256", attachment.sha256),
                    ),
                    deviceName,
                    "upload_complete",
                    1,
                ) { completeStep ->
                    val completed = (completeStep as? MediaStep.Success)?.body?.let(::parseComplete)
                    // The result is accepted only if it matches this session: the same version,
                    // the conversation returned by init, the same asset and object key, and an
                    // attachment that reports itself as an uploaded reference.
                    onComplete(
                        if (completed == null ||
                            completed.apiVersion != UPLOAD_API_VERSION ||
                            completed.conversationId != initialized.conversationId ||
                            completed.attachment.assetId != attachment.assetId ||
                            completed.attachment.remoteObjectKey != initialized.remoteObjectKey ||
                            !completed.attachment.isUploadedReference
                        ) {
                            (completeStep as? MediaStep.Failure)?.outcome
                                ?: AndroidMediaUploadOutcome.Failure(
                                    "upload_complete",
                                    "MEDIA_UPLOAD_COMPLETE_INVALID",
                                    false,
                                )
                        } else {
                            // parseAttachment reads only server fields, so the local display name,
                            // path and listened flag are copied back from the input attachment.
                            AndroidMediaUploadOutcome.Uploaded(
                                completed.attachment.copy(
                                    localDisplayName = attachment.localDisplayName,
                                    localPath = attachment.localPath,
                                    hasBeenListened = attachment.hasBeenListened,
                                ),
                            )
                        },
                    )
                }
            }
        }
    }

    /**
     * Turns an AuthenticatedHttpOutcome into a MediaStep. A successful body becomes Success and a
     * missing device identity fails at once. Transport errors and retryable statuses go to
     * retryBackend with the same request and the current attempt number.
     */
    private fun executeBackend(
        request: Request,
        deviceName: String,
        phase: String,
        attempt: Int,
        completion: (MediaStep) -> Unit,
    ) {
        backendExecutor.execute(request, deviceName) { outcome ->
            when (outcome) {
                AuthenticatedHttpOutcome.MissingDeviceIdentity ->
                    completion(MediaStep.Failure(AndroidMediaUploadOutcome.Failure(phase, "DEVICE_AUTH_MISSING", false)))
                is AuthenticatedHttpOutcome.TransportFailure ->
                    retryBackend(request, deviceName, phase, attempt, "MEDIA_UPLOAD_TRANSPORT", completion)
                is AuthenticatedHttpOutcome.Response -> {
                    val response = outcome.value
                    if (response.isSuccessful) {
                        completion(MediaStep.Success(String(response.body, Charsets.UTF_8)))
                    } else {
                        // 408, 429 and all 5xx statuses count as temporary. Any other status, such
                        // as 400 or 404, fails at once with false as the third Failure argument.
                        val retryable = response.code == 408 || response.code == 429 || response.code in 500..599
                        // When extractProtocolFailureCode yields null, the status goes into the
                        // code, so a 503 reply without a parsable code becomes
                        // MEDIA_UPLOAD_HTTP_503.
                        val code = extractProtocolFailureCode(
                            String(response.body, Charsets.UTF_8),
                        ) ?: "MEDIA_UPLOAD_HTTP_${response.code}"
                        if (retryable) {
                            retryBackend(request, deviceName, phase, attempt, code, completion)
                        } else {
                            completion(
                                MediaStep.Failure(
                                    AndroidMediaUploadOutcome.Failure(phase, code, false),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * attempt counts from 1. With BACKEND_ATTEMPTS at 3, attempt 1 waits RETRY_DELAYS[0] = 250 and
     * attempt 2 waits RETRY_DELAYS[1] = 700. A failure on attempt 3 reports the last code with
     * true as the third Failure argument.
     */
    private fun retryBackend(
        request: Request,
        deviceName: String,
        phase: String,
        attempt: Int,
        code: String,
        completion: (MediaStep) -> Unit,
    ) {
        if (attempt >= BACKEND_ATTEMPTS) {
            completion(
                MediaStep.Failure(
                    AndroidMediaUploadOutcome.Failure(phase, code, true),
                ),
            )
            return
        }
        // The index attempt - 1 stays inside RETRY_DELAYS only because the check above stops at
        // BACKEND_ATTEMPTS. Raising that constant needs a matching delay entry.
        retryScheduler.schedule(RETRY_DELAYS[attempt - 1]) {
            executeBackend(request, deviceName, phase, attempt + 1, completion)
        }
    }

    /**
     * Sends the PUT through objectClient rather than backendExecutor, so the request goes out with
     * only the headers set on it.
     */
    private fun executeObjectPut(
        request: Request,
        attempt: Int,
        completion: (AndroidMediaUploadOutcome.Failure?) -> Unit,
    ) {
        // enqueue returns at once, and OkHttp runs these callbacks on its own thread, so
        // completion and every later step start from there.
        objectClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                retryObject(request, attempt, "MEDIA_UPLOAD_PUT_TRANSPORT", completion)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every branch, since only the status code is read.
                response.use {
                    if (it.isSuccessful) {
                        completion(null)
                    } else {
                        val retryable = it.code == 408 || it.code == 429 || it.code in 500..599
                        if (retryable) {
                            retryObject(request, attempt, "MEDIA_UPLOAD_PUT_HTTP_${it.code}", completion)
                        } else {
                            completion(
                                AndroidMediaUploadOutcome.Failure(
                                    "upload_put",
                                    "MEDIA_UPLOAD_PUT_HTTP_${it.code}",
                                    false,
                                ),
                            )
                        }
                    }
                }
            }
        })
    }

    /**
     * With OBJECT_ATTEMPTS at 2, a failed first PUT waits RETRY_DELAYS[0] and tries once more. A
     * second failure ends with the last code and true as the third argument.
     */
    private fun retryObject(
        request: Request,
        attempt: Int,
        code: String,
        completion: (AndroidMediaUploadOutcome.Failure?) -> Unit,
    ) {
        if (attempt >= OBJECT_ATTEMPTS) {
            completion(AndroidMediaUploadOutcome.Failure("upload_put", code, true))
            return
        }
        retryScheduler.schedule(RETRY_DELAYS[0]) {
            executeObjectPut(request, attempt + 1, completion)
        }
    }

    /**
     * The local record must have an asset ID and MIME type, plus non-empty data whose length
     * equals byteSize. Its sha256 must match the data in any letter case, so uppercase hex passes
     * even though sha256() yields lowercase. Only local-only, pending or failed attachments may
     * start an upload.
     */
    private fun validateLocal(attachment: AndroidChatAttachment, data: ByteArray): Boolean =
        attachment.assetId.isNotBlank() &&
            attachment.mimeType.isNotBlank() &&
            data.isNotEmpty() &&
            attachment.byteSize == data.size &&
            attachment.sha256.equals(sha256(data), ignoreCase = true) &&
            attachment.uploadStatus in setOf(
                AndroidAttachmentUploadStatus.LOCAL_ONLY,
                AndroidAttachmentUploadStatus.PENDING_UPLOAD,
                AndroidAttachmentUploadStatus.FAILED,
            )

    /**
     * Every backend call is a JSON POST whose body is serialized once here, so retries resend the
     * same Request unchanged.
     */
    private fun backendRequest(endpoint: HttpUrl, body: JSONObject) =
        Request.Builder()
            .url(endpoint)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()

    /**
     * A missing or wrongly typed required field throws inside runCatching and yields null.
     * requiredHeaders is optional and becomes an empty map when absent.
     */
    private fun parseInit(body: String): UploadInit? = runCatching {
        val root = JSONObject(body)
        val headers = root.optJSONObject("requiredHeaders") ?: JSONObject()
        UploadInit(
            root.getString("apiVersion"),
            root.getString("conversationID"),
            root.getString("assetID"),
            root.getString("remoteObjectKey"),
            root.getString("uploadURL"),
            root.getString("uploadMethod"),
            headers.keys().asSequence().associateWith { key -> headers.getString(key) },
            root.getInt("maxByteSize"),
        )
    }.getOrNull()

    /**
     * The return null inside the inline runCatching lambda leaves parseComplete itself, so an
     * unparseable attachment gives null just like a missing field does.
     */
    private fun parseComplete(body: String): UploadComplete? = runCatching {
        val root = JSONObject(body)
        UploadComplete(
            root.getString("apiVersion"),
            root.getString("conversationID"),
            parseAttachment(root.getJSONObject("attachment")) ?: return null,
        )
    }.getOrNull()

    /**
     * An unknown kind or uploadStatus wire value makes first throw, which runCatching turns into
     * null. Local-only fields are not set here; upload() fills them in.
     */
    private fun parseAttachment(root: JSONObject): AndroidChatAttachment? = runCatching {
        AndroidChatAttachment(
            assetId = root.getString("assetID"),
            kind = AndroidAttachmentKind.entries.first { it.wireValue == root.getString("kind") },
            mimeType = root.getString("mimeType"),
            byteSize = root.getInt("byteSize"),
            sha256 = root.getString("sha256"),
            width = root.optIntOrNull("width"),
            height = root.optIntOrNull("height"),
            durationSeconds = root.optDoubleOrNull("durationSeconds"),
            remoteObjectKey = root.optStringOrNull("remoteObjectKey"),
            remoteUrl = root.optStringOrNull("remoteURL"),
            uploadStatus = AndroidAttachmentUploadStatus.entries.first {
                it.wireValue == root.getString("uploadStatus")
            },
            source = root.optStringOrNull("source"),
        )
    }.getOrNull()

    /**
     * Each byte is formatted as two lowercase hex digits, giving a 64-character string.
     */
    private fun sha256(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { "%02x".format(it) }

    /**
     * has() is checked first, so an absent key gives null instead of optInt's 0 or optDouble's
     * NaN.
     */
    private fun JSONObject.optIntOrNull(name: String): Int? = if (has(name)) optInt(name) else null

    private fun JSONObject.optDoubleOrNull(name: String): Double? = if (has(name)) optDouble(name) else null

    /**
     * optString returns an empty string for a missing key, so missing and blank values both map to
     * null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        optString(name).takeIf { value -> value.isNotBlank() }

    /**
     * The result of one backend step: the raw UTF-8 body on success, or a finished Failure ready
     * to hand to onComplete.
     */
    private sealed interface MediaStep {
        data class Success(val body: String) : MediaStep
        data class Failure(val outcome: AndroidMediaUploadOutcome.Failure) : MediaStep
    }

    /**
     * Fields of the init reply, checked in upload() before any bytes are sent.
     */
    private data class UploadInit(
        val apiVersion: String,
        val conversationId: String,
        val assetId: String,
        val remoteObjectKey: String,
        val uploadUrl: String,
        val uploadMethod: String,
        val requiredHeaders: Map<String, String>,
        val maxByteSize: Int,
    )

    private data class UploadComplete(
        val apiVersion: String,
        val conversationId: String,
        val attachment: AndroidChatAttachment,
    )

    companion object {
        /**
         * Sent in every backend body and required back in every reply, so a server on another
         * version fails at init or complete.
         */
        const val UPLOAD_API_VERSION = "2026-05-09.upload.v1"
        /**
         * Total tries per call, counting the first one.
         */
        private const val BACKEND_ATTEMPTS = 3
        private const val OBJECT_ATTEMPTS = 2
        /**
         * Delays passed to retryScheduler before the second and third backend attempts. The PUT
         * only ever uses the first one.
         */
        private val RETRY_DELAYS = longArrayOf(250L, 700L)
        /**
         * Accepts conversation_, optionally followed by scope_, then exactly 32 lowercase hex
         * digits. Uppercase hex does not match.
         */
        private val CANONICAL_CONVERSATION =
            Regex("^conversation_(?:scope_)?[0-9a-f]{32}$")
    }
}
