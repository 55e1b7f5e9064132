/*
 * Holds the header names, contract version and fixed User-Agent for device token calls, and builds
 * the token POST. buildTokenRequest sends the payload as JSON with Accept and contract headers. It
 * adds the device token header only when a renewal token is present.
 */
package cn.fenroren.okichat.android

import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal object DeviceAuthContract {
    const val AUTH_CONTRACT_HEADER = "x-oki-auth-contract"
    const val AUTH_CONTRACT_VERSION = "installation-v1"
    const val DEVICE_TOKEN_HEADER = "x-oki-device-token"
    const val FALLBACK_API_BASE = "https://api-beta.betahost.example/v1/"
    const val PRODUCTION_ENDPOINT = "https://api.samplevendor.example/v1/auth/device-token"
    const val ANDROID_BROWSER_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 16; samplevendor) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0 Mobile Safari/537.36"

    fun buildTokenRequest(
        endpoint: HttpUrl,
        payload: DeviceTokenRequestPayload,
        renewalToken: String?
    ): Request {
        // Throws IllegalArgumentException for a plain HTTP endpoint before any request is built.
        require(endpoint.isHttps) { "Device auth requires HTTPS" }
        return Request.Builder()
            .url(endpoint)
            .post(payload.toJson().toRequestBody("application/json".toMediaType()))
            .header("Accept", "application/json")
            .header(AUTH_CONTRACT_HEADER, AUTH_CONTRACT_VERSION)
            .header("User-Agent", ANDROID_BROWSER_USER_AGENT)
            .apply {
                // A null or blank renewal token omits the header, so a first token request sends
                // none.
                if (!renewalToken.isNullOrBlank()) header(DEVICE_TOKEN_HEADER, renewalToken)
            }
            .build()
    }
}
