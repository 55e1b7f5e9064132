/*
 * Sends a trimmed writing instruction, plus optional source context, as a JSON POST through the
 * authenticated executor and turns the reply into an outcome. Failures carry string codes from the
 * input check, device auth, transport, HTTP status or the payload's status field. Success carries
 * an optional title and non-empty content.
 */
package cn.fenroren.okichat.android

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class AndroidDocumentWriteRepository(
  private val httpExecutor: AuthenticatedHttpServing,
  private val endpoint: HttpUrl = "https://api.service.example/v1/documents/write".toHttpUrl()
) : AndroidDocumentWriting {
  override fun write(
    instruction: String,
    sourceContext: String?,
    profile: AndroidChatProfile,
    deviceName: String,
    onComplete: (AndroidDocumentWriteOutcome) -> Unit
  ) {
    // A blank instruction fails at once without sending any request, and onComplete then runs
    // before write returns.
    val normalizedInstruction = instruction.trim()
    if (normalizedInstruction.isEmpty()) {
      onComplete(AndroidDocumentWriteOutcome.Failure("DOCUMENT_WRITE_INSTRUCTION_EMPTY"))
      return
    }
    val requestJson = JSONObject().put("instruction", normalizedInstruction)
    // Context that is null or blank after trimming is left out of the body rather than sent empty.
    sourceContext?.trim()?.takeIf(String::isNotEmpty)?.let {
      requestJson.put("sourceContext", it)
    }
    httpExecutor.execute(
      Request.Builder()
        .url(endpoint)
        .post(requestJson.toString().toRequestBody("application/json".toMediaType()))
        .header("Accept", "application/json")
        .header("Content-Type", "application/json")
        .header("x-oki-profile-id", profile.profileId)
        .header("x-oki-conversation-id", profile.conversationId)
        .build(),
      deviceName
    ) { httpOutcome ->
      val response = when (httpOutcome) {
        // Each non-response branch calls onComplete once and returns from the lambda, so only a
        // Response reaches the parsing steps.
        AuthenticatedHttpOutcome.MissingDeviceIdentity -> {
          onComplete(AndroidDocumentWriteOutcome.Failure("DEVICE_AUTH_MISSING"))
          return@execute
        }
        is AuthenticatedHttpOutcome.TransportFailure -> {
          onComplete(AndroidDocumentWriteOutcome.Failure("DOCUMENT_WRITE_TRANSPORT"))
          return@execute
        }
        is AuthenticatedHttpOutcome.Response -> httpOutcome.value
      }
      val responseText = response.body.toString(Charsets.UTF_8)
      if (!response.isSuccessful) {
        // A code parsed from the error body takes priority; otherwise the HTTP status forms the
        // code, so 404 gives DOCUMENT_WRITE_HTTP_404.
        val errorCode = extractProtocolFailureCode(responseText)
          ?: "DOCUMENT_WRITE_HTTP_${response.code}"
        onComplete(AndroidDocumentWriteOutcome.Failure(errorCode))
        return@execute
      }
      // Malformed JSON or a missing payload object gives null here, which leaves status empty and
      // leads to DOCUMENT_WRITE_RESPONSE_INVALID.
      val payload = runCatching { JSONObject(responseText).getJSONObject("payload") }.getOrNull()
      val status = payload?.optString("status")?.trim()?.lowercase().orEmpty()
      val content = payload?.optString("content")?.trim().orEmpty()
      // Status is compared in lowercase, so "Success" passes. "pending" gives
      // DOCUMENT_WRITE_STATUS_PENDING, and success with blank content gives
      // DOCUMENT_WRITE_STATUS_SUCCESS.
      if (status != "success" || content.isEmpty()) {
        val errorCode = if (status.isEmpty()) {
          "DOCUMENT_WRITE_RESPONSE_INVALID"
        } else {
          "DOCUMENT_WRITE_STATUS_${status.uppercase()}"
        }
        onComplete(AndroidDocumentWriteOutcome.Failure(errorCode))
        return@execute
      }
      // A missing or blank title becomes null, while content is already known to be non-empty.
      onComplete(
        AndroidDocumentWriteOutcome.Success(
          payload?.optString("title")?.trim()?.takeIf(String::isNotEmpty),
          content
        )
      )
    }
  }
}
