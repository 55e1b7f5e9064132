/*
 * Posts the coach input as JSON through an authenticated executor and passes a result to the
 * caller. When the server answer is unusable, a locally computed result is passed instead. resolve
 * builds the local fallback first and then the request. Inside the executor's callback, a
 * successful body is parsed, or the fallback is substituted, before onComplete runs.
 */
package cn.fenroren.okichat.android

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AndroidLifeFactsCoachRepository(
    private val httpExecutor: AuthenticatedHttpServing,
    private val endpoint: HttpUrl = ENDPOINT.toHttpUrl()
) : AndroidLifeFactsCoachServing {
    override fun resolve(
        input: AndroidLifeFactsCoachInput,
        deviceName: String,
        onComplete: (AndroidLifeFactsCoachResult) -> Unit
    ) {
        // Computed before sending so it is ready whatever outcome the executor reports.
        val localFallback = AndroidLifeFactsCoachContract.localResult(input)
        val request = Request.Builder()
            .url(endpoint)
            .post(input.toJson().toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()
        // Any non-response outcome, or a response that is not successful, leaves response null,
        // which leads to the fallback.
        httpExecutor.execute(request, deviceName) { outcome ->
            val response = (outcome as? AuthenticatedHttpOutcome.Response)
                ?.value
                ?.takeIf(AuthenticatedHttpResponse::isSuccessful)
            // A missing body, or a parse that returns null, also ends in the local fallback.
            val result = response?.body
                ?.let { String(it, Charsets.UTF_8) }
                ?.let(AndroidLifeFactsCoachContract::parseServerResult)
                ?: localFallback
            onComplete(result)
        }
    }

    private companion object {
        const val ENDPOINT = "https://api.coach.example/v1/oki/creation-coach"
        val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
