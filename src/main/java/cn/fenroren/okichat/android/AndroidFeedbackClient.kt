/*
 * Builds a feedback JSON document from account, profile, device and network details, POSTs it
 * asynchronously with OkHttp and reports the result through a callback. submit collects the values
 * that need a Context (the device id and the network type) and passes them to buildPayload. It
 * then hands the JSON to submitPayload, which adds the optional token headers and maps the HTTP
 * result to success, rejection or a retryable failure. The shared default client is created only
 * when a caller leaves httpClient unset. The callback runs on an OkHttp worker thread, not on the
 * caller's thread, so any UI work must be posted back by the caller.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

object AndroidFeedbackClient {
    const val DEFAULT_FEEDBACK_ENDPOINT = "https://api.sampleapp.example/api/client/feedback"
    const val MAX_MESSAGE_LENGTH = 2_000
    const val MAX_CONTACT_LENGTH = 100
    const val MIN_MESSAGE_LENGTH = 5

    /**
     * Built once, on first use. Connecting, reading and writing may each take up to 20 seconds
     * before the call ends in onFailure as a retryable outcome.
     */
    private val defaultHttpClient: OkHttpClient by lazy {
        AndroidHttpClientFactory.newApiClientBuilder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Returns at once, without waiting for the network; onComplete is invoked later from the
     * enqueued call.
     */
    fun submit(
        context: Context,
        feedbackId: String,
        accountId: String,
        profileId: String?,
        profileName: String?,
        category: AndroidFeedbackCategory,
        message: String,
        contact: String?,
        deviceToken: String? = null,
        clientIngestToken: String = "",
        endpointUrl: String = DEFAULT_FEEDBACK_ENDPOINT,
        httpClient: OkHttpClient = defaultHttpClient,
        deviceId: String? = null,
        onComplete: (AndroidFeedbackSubmitOutcome) -> Unit,
    ) {
        val payload = buildPayload(
            feedbackId = feedbackId,
            accountId = accountId,
            profileId = profileId,
            profileName = profileName,
            deviceId = deviceId ?: runCatching {
                AndroidDeviceAuthPersistence(context)
                    .ensureDeviceId()
            }.getOrNull() ?: "android-device",
            category = category,
            message = message,
            contact = contact,
            networkType = currentNetworkType(context),
        )
        submitPayload(
            payload = payload,
            deviceToken = deviceToken,
            clientIngestToken = clientIngestToken,
            endpointUrl = endpointUrl,
            httpClient = httpClient,
            onComplete = onComplete,
        )
    }

    /**
     * A null or blank profileId or contact is sent as JSON null rather than left out, while a null
     * profileName becomes an empty string inside diagnostics. The trailing defaults read platform
     * values; passing them explicitly gives a payload that does not depend on the device. Example:
     * osVersion "14" is sent as "Android 14", and an empty manufacturer and model trim to "" and
     * are replaced by "Android".
     */
    internal fun buildPayload(
        feedbackId: String,
        accountId: String,
        profileId: String?,
        profileName: String?,
        deviceId: String,
        category: AndroidFeedbackCategory,
        message: String,
        contact: String?,
        networkType: String,
        appVersion: String = "1.0.0",
        buildCode: String = "20261203",
        osVersion: String = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
        deviceModel: String = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
        localeTag: String = Locale.getDefault().toLanguageTag(),
    ): JSONObject =
        JSONObject()
            .put("feedback_id", feedbackId)
            .put("user_id", accountId)
            .put("profile_id", profileId?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("device_id", deviceId)
            .put("category", category.rawValue)
            .put("message", message)
            .put("contact", contact?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("app_version", appVersion)
            .put("build", buildCode)
            .put("os_version", "Android $osVersion")
            .put("device_model", deviceModel.ifBlank { "Android" })
            .put("locale", localeTag)
            .put(
                "diagnostics",
                JSONObject()
                    .put("recent_error_count", 0)
                    .put("current_profile_name", profileName.orEmpty())
                    .put("network", networkType),
            )

    /**
     * Wi-Fi is checked before cellular, so a network that reports both transports is labelled
     * "wifi". Other transports, such as ethernet, fall through to "unknown", as does a missing
     * ConnectivityManager or null capabilities for the active network.
     */
    internal fun currentNetworkType(context: Context): String {
        val manager = context.getSystemService(ConnectivityManager::class.java)
            ?: return "unknown"
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return "unknown"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "unknown"
        }
    }

    internal fun submitPayload(
        payload: JSONObject,
        deviceToken: String? = null,
        clientIngestToken: String = "",
        endpointUrl: String = DEFAULT_FEEDBACK_ENDPOINT,
        httpClient: OkHttpClient = defaultHttpClient,
        onComplete: (AndroidFeedbackSubmitOutcome) -> Unit,
    ) {
        val request = Request.Builder()
            .url(endpointUrl)
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 16; sampleapp) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0 Mobile Safari/537.36",
            )
            .apply {
                // The client token is trimmed, and its header is left out entirely when the token
                // is blank. The device token is sent exactly as given and is skipped only when it
                // is null or blank.
                if (clientIngestToken.isNotBlank()) {
                    header("x-oki-client-token", clientIngestToken.trim())
                }
                if (!deviceToken.isNullOrBlank()) {
                    header("x-oki-device-token", deviceToken)
                }
            }
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            // Any I/O error, including timeouts and unreachable hosts, is reported as retryable;
            // the exception itself is not passed to the callback.
            override fun onFailure(call: Call, e: IOException) {
                onComplete(
                    AndroidFeedbackSubmitOutcome.RetryableFailure(
                        "网络开小差了，请重试"
                    )
                )
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every branch. Any 2xx status is Success and any 4xx
                // status is Rejected with a fixed message. Everything else, for example 503,
                // becomes a RetryableFailure with the same message as a transport error.
                response.use {
                    when (it.code) {
                        in 200..299 -> onComplete(AndroidFeedbackSubmitOutcome.Success)
                        in 400..499 -> onComplete(
                            AndroidFeedbackSubmitOutcome.Rejected(
                                "提交未被接受，请检查内容后再试"
                            )
                        )
                        else -> onComplete(
                            AndroidFeedbackSubmitOutcome.RetryableFailure(
                                "网络开小差了，请重试"
                            )
                        )
                    }
                }
            }
        })
    }

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
}
