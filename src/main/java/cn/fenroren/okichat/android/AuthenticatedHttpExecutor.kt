/*
 * Sends HTTPS requests that carry a device token and a timezone header, through OkHttp, and
 * reports each result to a callback as an AuthenticatedHttpOutcome. Both entry points fetch a
 * token from the provider, then run an attempt. If an attempt gets a 401 that is not terminal, it
 * asks for a forced refresh and replays once with the new token. The streaming path shares a
 * cancel flag and the current call between the caller's cancel handle and every attempt. Bodies of
 * 409 and 410 responses are checked for protocol codes that are broadcast on the event bus before
 * the response is delivered.
 */
package cn.fenroren.okichat.android

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * Runs each request on OkHttp's async dispatcher, so onComplete and onLine are invoked from OkHttp
 * callback threads or from the token provider's callback, not from the caller's thread.
 */
internal class AuthenticatedHttpExecutor(
    private val tokenProvider: DeviceTokenProvider,
    private val httpClient: OkHttpClient = sharedHttpClient,
) : AuthenticatedHttpServing {

    /**
     * Buffered variant: the whole body is read into memory and onComplete is called once per
     * request, with a replayed 401 reported only through the final attempt.
     */
    override fun execute(
        request: Request,
        deviceName: String,
        onComplete: (AuthenticatedHttpOutcome) -> Unit,
    ) {
        // A non-HTTPS URL throws here before any token is fetched, so onComplete is never called
        // for it.
        require(request.url.isHttps) { "Authenticated requests require HTTPS" }
        // The request returned here is the base for the first attempt and any replay, so both send
        // the same idempotency handling.
        val guardedRequest = AndroidIdempotencyHeaders.ensureIfHighCostWrite(request)
        tokenProvider.tokenForAuthenticatedRequest(
            deviceName = deviceName,
        ) { token ->
            if (token == null) {
                onComplete(AuthenticatedHttpOutcome.MissingDeviceIdentity)
            } else {
                executeAttempt(
                    originalRequest = guardedRequest,
                    token = token,
                    deviceName = deviceName,
                    replayed = false,
                    onComplete = onComplete,
                )
            }
        }
    }

    /**
     * Streaming variant: each line of a text/event-stream body is handed to onLine as it is read,
     * and the returned handle can stop the stream at any stage, including while the token is still
     * being fetched.
     */
    override fun executeStream(
        request: Request,
        deviceName: String,
        onLine: (String) -> Unit,
        onComplete: (AuthenticatedHttpOutcome) -> Unit,
    ): AuthenticatedHttpCancellable {
        require(request.url.isHttps) { "Authenticated requests require HTTPS" }
        val guardedRequest = AndroidIdempotencyHeaders.ensureIfHighCostWrite(request)
        // Both atomics are created once per stream and passed to the replay too, so one cancel()
        // reaches whichever attempt is current.
        val cancelled = AtomicBoolean(false)
        val activeCall = AtomicReference<Call?>(null)
        tokenProvider.tokenForAuthenticatedRequest(
            deviceName = deviceName,
        ) { token ->
            when {
                // Checked first, so a cancel during the token fetch ends with CHAT_CANCELLED
                // without opening a connection.
                cancelled.get() -> onComplete(AuthenticatedHttpOutcome.TransportFailure("CHAT_CANCELLED"))
                token == null -> onComplete(AuthenticatedHttpOutcome.MissingDeviceIdentity)
                else -> executeStreamAttempt(
                    originalRequest = guardedRequest,
                    token = token,
                    deviceName = deviceName,
                    replayed = false,
                    cancelled = cancelled,
                    activeCall = activeCall,
                    onLine = onLine,
                    onComplete = onComplete,
                )
            }
        }
        return object : AuthenticatedHttpCancellable {
            override fun cancel() {
                cancelled.set(true)
                // getAndSet clears the slot so the same call is not cancelled twice by repeated
                // cancel() calls.
                activeCall.getAndSet(null)?.cancel()
            }
        }
    }

    private fun executeStreamAttempt(
        originalRequest: Request,
        token: String,
        deviceName: String,
        replayed: Boolean,
        cancelled: AtomicBoolean,
        activeCall: AtomicReference<Call?>,
        onLine: (String) -> Unit,
        onComplete: (AuthenticatedHttpOutcome) -> Unit,
    ) {
        // Also covers a cancel that arrives while a refreshed token is being fetched before a
        // replay.
        if (cancelled.get()) {
            onComplete(AuthenticatedHttpOutcome.TransportFailure("CHAT_CANCELLED"))
            return
        }
        // header() replaces any existing value, so a replay swaps the rejected token instead of
        // sending both.
        val request = originalRequest.newBuilder()
            .header("x-oki-device-token", token)
            .header("x-oki-timezone", TimeZone.getDefault().id)
            .build()
        val call = httpClient.newCall(request)
        // Published before enqueue so cancel() can abort the call while it connects or streams.
        activeCall.set(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // compareAndSet only clears the slot if it still holds this call, so a finished
                // attempt never erases a replay's newer call.
                activeCall.compareAndSet(call, null)
                val failure = when {
                    // Cancellation wins over the exception type, because cancelling a call
                    // surfaces as an IOException too.
                    cancelled.get() || call.isCanceled() -> "CHAT_CANCELLED"
                    e is SocketTimeoutException || e is InterruptedIOException -> "AUTHENTICATED_HTTP_TIMEOUT"
                    else -> "AUTHENTICATED_HTTP_TRANSPORT"
                }
                onComplete(AuthenticatedHttpOutcome.TransportFailure(failure))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { httpResponse ->
                    val contentType = httpResponse.header("Content-Type")
                        .orEmpty()
                        .lowercase(Locale.ROOT)
                    // Errors and non-stream successes are read whole and handled like the buffered
                    // path, so callers get a normal Response outcome.
                    if (!httpResponse.isSuccessful || !contentType.contains("text/event-stream")) {
                        activeCall.compareAndSet(call, null)
                        val completed = AuthenticatedHttpResponse(
                            code = httpResponse.code,
                            headers = httpResponse.headers,
                            body = try { httpResponse.body.bytes() } catch (e: IOException) { onFailure(call, e); return },
                        )
                        if (completed.code == 409) {
                            // The 409 and 410 broadcasts are side effects only; the response is
                            // still delivered or retried below.
                            if (extractProtocolFailureCode(completed.body.toString(Charsets.UTF_8)) ==
                                "ACCOUNT_PENDING_DELETION"
                            ) {
                                AndroidProtocolEventBus.notifyAccountPendingDeletion()
                            }
                        } else if (completed.code == 410) {
                            val body = completed.body.toString(Charsets.UTF_8)
                            if (extractProtocolFailureCode(body) == "OKI_PROFILE_DELETED") {
                                AndroidProtocolEventBus.notifyProfileDeleted(
                                    extractDeletedProfileIdHint(originalRequest, body),
                                )
                            }
                        }
                        // Retry once with a fresh token unless the rejection is terminal.
                        if (completed.code == 401 && !replayed) {
                            // code is null for an unparseable body; null is never in
                            // TERMINAL_CODES, so requireNotNull below only sees a real code.
                            val code = extractProtocolFailureCode(completed.body.toString(Charsets.UTF_8))
                            if (code in TERMINAL_CODES) {
                                tokenProvider.handleAuthenticatedRejection(requireNotNull(code))
                                onComplete(AuthenticatedHttpOutcome.Response(completed))
                                return
                            }
                            tokenProvider.tokenForAuthenticatedRequest(
                                forceRefresh = true,
                                rejectedToken = token,
                                deviceName = deviceName,
                            ) { replacement ->
                                if (replacement == null || replacement == token) {
                                    onComplete(AuthenticatedHttpOutcome.Response(completed))
                                } else {
                                    // replayed = true makes a second 401 fall through to delivery,
                                    // capping a stream at two attempts.
                                    executeStreamAttempt(
                                        originalRequest = originalRequest,
                                        token = replacement,
                                        deviceName = deviceName,
                                        replayed = true,
                                        cancelled = cancelled,
                                        activeCall = activeCall,
                                        onLine = onLine,
                                        onComplete = onComplete,
                                    )
                                }
                            }
                            return
                        }
                        onComplete(AuthenticatedHttpOutcome.Response(completed))
                        return
                    }
                    try {
                        // The cancel flag is checked before each line; a readLine blocked on the
                        // network is released when cancel() aborts the call, which throws and is
                        // caught below as CHAT_CANCELLED.
                        val reader = httpResponse.body.charStream().buffered()
                        while (!cancelled.get()) {
                            val line = reader.readLine() ?: break
                            // readLine strips line terminators, and blank lines, such as event
                            // separators, are passed on as empty strings.
                            onLine(line)
                        }
                        if (cancelled.get()) {
                            onComplete(AuthenticatedHttpOutcome.TransportFailure("CHAT_CANCELLED"))
                        } else {
                            // Lines were already delivered, so the success outcome carries the
                            // status and headers with an empty body.
                            onComplete(
                                AuthenticatedHttpOutcome.Response(
                                    AuthenticatedHttpResponse(
                                        code = httpResponse.code,
                                        headers = httpResponse.headers,
                                        body = ByteArray(0),
                                    ),
                                ),
                            )
                        }
                    } catch (e: IOException) {
                        val failure = when {
                            cancelled.get() || call.isCanceled() -> "CHAT_CANCELLED"
                            e is SocketTimeoutException || e is InterruptedIOException -> "AUTHENTICATED_HTTP_TIMEOUT"
                            else -> "AUTHENTICATED_HTTP_TRANSPORT"
                        }
                        onComplete(AuthenticatedHttpOutcome.TransportFailure(failure))
                    } finally {
                        // Runs after both success and failure so the handle no longer points at a
                        // finished call.
                        activeCall.compareAndSet(call, null)
                    }
                }
            }
        })
    }

    /**
     * Same token, broadcast and retry rules as executeStreamAttempt, but without a cancel flag,
     * since execute returns no handle.
     */
    private fun executeAttempt(
        originalRequest: Request,
        token: String,
        deviceName: String,
        replayed: Boolean,
        onComplete: (AuthenticatedHttpOutcome) -> Unit,
    ) {
        val request = originalRequest.newBuilder()
            .header("x-oki-device-token", token)
            .header("x-oki-timezone", TimeZone.getDefault().id)
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // SocketTimeoutException is a subclass of InterruptedIOException; both map to the
                // timeout code, including OkHttp's call timeout.
                val failure = when (e) {
                    is SocketTimeoutException, is InterruptedIOException -> "AUTHENTICATED_HTTP_TIMEOUT"
                    else -> "AUTHENTICATED_HTTP_TRANSPORT"
                }
                onComplete(AuthenticatedHttpOutcome.TransportFailure(failure))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the body bytes are copied, so all later checks work
                // on the in-memory copy.
                val completed = response.use { httpResponse ->
                    AuthenticatedHttpResponse(
                        code = httpResponse.code,
                        headers = httpResponse.headers,
                        body = try { httpResponse.body.bytes() } catch (e: IOException) { onFailure(call, e); return },
                    )
                }
                if (completed.code == 409) {
                    if (extractProtocolFailureCode(completed.body.toString(Charsets.UTF_8)) ==
                        "ACCOUNT_PENDING_DELETION"
                    ) {
                        AndroidProtocolEventBus.notifyAccountPendingDeletion()
                    }
                } else if (completed.code == 410) {
                    val body = completed.body.toString(Charsets.UTF_8)
                    if (extractProtocolFailureCode(body) == "OKI_PROFILE_DELETED") {
                        AndroidProtocolEventBus.notifyProfileDeleted(
                            extractDeletedProfileIdHint(originalRequest, body),
                        )
                    }
                }
                // Retry once with a fresh token unless the rejection is terminal.
                if (completed.code == 401 && !replayed) {
                    val code = extractProtocolFailureCode(completed.body.toString(Charsets.UTF_8))
                    // For these codes the token is not refreshed; the provider is told the code,
                    // and the 401 goes to the caller.
                    if (code in TERMINAL_CODES) {
                        tokenProvider.handleAuthenticatedRejection(requireNotNull(code))
                        onComplete(AuthenticatedHttpOutcome.Response(completed))
                        return
                    }
                    tokenProvider.tokenForAuthenticatedRequest(
                        forceRefresh = true,
                        rejectedToken = token,
                        deviceName = deviceName,
                    ) { replacement ->
                        if (replacement == null || replacement == token) {
                            onComplete(AuthenticatedHttpOutcome.Response(completed))
                        } else {
                            executeAttempt(
                                originalRequest = originalRequest,
                                token = replacement,
                                deviceName = deviceName,
                                replayed = true,
                                onComplete = onComplete,
                            )
                        }
                    }
                    return
                }
                // Reached for every non-401 status and for a 401 on an already replayed attempt.
                onComplete(AuthenticatedHttpOutcome.Response(completed))
            }
        })
    }

    companion object {
        /**
         * 401 codes that skip the one refresh-and-replay.
         */
        private val TERMINAL_CODES = setOf(
            "DEVICE_BINDING_REVOKED",
            "ACCOUNT_SESSION_REPLACED",
        )

        /**
         * Built on first access and shared by every executor made without its own client;
         * callTimeout bounds the whole call at 60 seconds, on top of the per-phase limits.
         */
        val sharedHttpClient: OkHttpClient by lazy {
            AndroidHttpClientFactory.newApiClientBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .callTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        /** Deleted profile id from the error body, else the path segment after `oki-profiles`. */
        internal fun extractDeletedProfileIdHint(request: Request, bodyUtf8: String): String? {
            // Keys are tried in order profile_id, oki_profile_id, profileId; optString gives ""
            // for a missing key and blank values are skipped. A body that is not a JSON object
            // makes JSONObject throw, which runCatching turns into null. Example:
            // {"oki_profile_id":"p7"} gives "p7".
            val fromBody =
                runCatching {
                    val json = JSONObject(bodyUtf8)
                    json.optString("profile_id").takeIf { it.isNotBlank() }
                        ?: json.optString("oki_profile_id").takeIf { it.isNotBlank() }
                        ?: json.optString("profileId").takeIf { it.isNotBlank() }
                }.getOrNull()
            if (fromBody != null) return fromBody
            val segments = request.url.pathSegments
            // Example: a body without ids and path /v1/oki-profiles/abc/messages gives "abc"; a
            // path ending in oki-profiles, or without that segment, gives null.
            val idx = segments.indexOf("oki-profiles")
            return if (idx >= 0 && idx + 1 < segments.size) segments[idx + 1].takeIf { it.isNotBlank() } else null
        }
    }
}
