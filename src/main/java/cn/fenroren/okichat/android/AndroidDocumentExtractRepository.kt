/*
 * Sends an already uploaded long-text attachment to a remote extract endpoint and reports one
 * outcome through the callback. The attachment is checked locally before anything is sent. The
 * request body names the stored object, its MIME type and the instruction. Profile and
 * conversation IDs go in headers. The authenticated executor's outcome is then mapped to Success
 * or to a string failure code.
 */
package cn.fenroren.okichat.android

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class AndroidDocumentExtractRepository(
    private val httpExecutor: AuthenticatedHttpServing,
    private val endpoint: HttpUrl =
        "https://api.service.example/v1/documents/extract".toHttpUrl(),
) : AndroidDocumentExtracting {
    override fun extract(
        attachment: AndroidChatAttachment,
        instruction: String,
        profile: AndroidChatProfile,
        deviceName: String,
        onComplete: (AndroidDocumentExtractOutcome) -> Unit,
    ) {
        val objectKey = attachment.remoteObjectKey
        // The attachment is rejected without a network call unless it is LONG_TEXT, marked as
        // uploaded, has a non-blank object key and has one of the supported MIME types.
        if (
            attachment.kind != AndroidAttachmentKind.LONG_TEXT ||
            !attachment.isUploadedReference ||
            objectKey.isNullOrBlank() ||
            attachment.mimeType !in SUPPORTED_MIME_TYPES
        ) {
            onComplete(AndroidDocumentExtractOutcome.Failure("DOCUMENT_ATTACHMENT_INVALID"))
            return
        }

        val requestBody =
            JSONObject()
                .put("remoteObjectKey", objectKey)
                .put("mimeType", attachment.mimeType)
                .put("instruction", instruction.trim().ifBlank { "请阅读并总结这份文件。" })
                .toString()
                .toRequestBody("application/json".toMediaType())
        val request =
            Request.Builder()
                .url(endpoint)
                .post(requestBody)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("x-oki-profile-id", profile.profileId)
                .header("x-oki-conversation-id", profile.conversationId)
                .build()

        // Each executor outcome maps to exactly one onComplete call: a missing device identity or
        // a transport error becomes a fixed code, and an HTTP response is inspected further.
        httpExecutor.execute(request, deviceName) { outcome ->
            when (outcome) {
                AuthenticatedHttpOutcome.MissingDeviceIdentity ->
                    onComplete(AndroidDocumentExtractOutcome.Failure("DEVICE_AUTH_MISSING"))
                is AuthenticatedHttpOutcome.TransportFailure ->
                    onComplete(AndroidDocumentExtractOutcome.Failure("DOCUMENT_EXTRACT_TRANSPORT"))
                is AuthenticatedHttpOutcome.Response -> {
                    // For a non-2xx response, a code parsed from the body is preferred. Otherwise
                    // the HTTP status is used, so a 404 with no parsable code becomes
                    // "DOCUMENT_EXTRACT_HTTP_404".
                    if (!outcome.value.isSuccessful) {
                        val responseBody = outcome.value.body.toString(Charsets.UTF_8)
                        val protocolFailureCode = extractProtocolFailureCode(responseBody)
                        onComplete(
                            AndroidDocumentExtractOutcome.Failure(
                                protocolFailureCode
                                    ?: "DOCUMENT_EXTRACT_HTTP_${outcome.value.code}"
                            )
                        )
                        return@execute
                    }
                    // A body that is not JSON or lacks a "payload" object yields null here rather
                    // than throwing, and so leads to the failure branch below.
                    val payload =
                        runCatching {
                            JSONObject(outcome.value.body.toString(Charsets.UTF_8))
                                .getJSONObject("payload")
                        }.getOrNull()
                    val answer = payload?.optString("answer")?.trim().orEmpty()
                    // Success needs both status "success" and a non-blank answer. A "success"
                    // payload with an empty answer is still reported as a failure.
                    if (payload?.optString("status") == "success" && answer.isNotBlank()) {
                        onComplete(AndroidDocumentExtractOutcome.Success(answer))
                    } else {
                        // optString returns an empty string for a missing key, so an absent or
                        // blank reason falls back to DOCUMENT_EXTRACT_INVALID.
                        val reason = payload?.optString("reason")?.takeIf { it.isNotBlank() }
                            ?: "DOCUMENT_EXTRACT_INVALID"
                        onComplete(AndroidDocumentExtractOutcome.Failure(reason))
                    }
                }
            }
        }
    }

    companion object {
        private val SUPPORTED_MIME_TYPES: Set<String> =
            setOf(
                "text/plain",
                "text/markdown",
                "application/json",
                "application/pdf",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            )
    }
}
