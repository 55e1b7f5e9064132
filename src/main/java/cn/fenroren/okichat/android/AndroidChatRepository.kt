/*
 * Turns chat turns into authenticated HTTP calls against a chat endpoint and hands the replies
 * back as chat or pending-recall outcomes through callbacks. Blocking sends and internal
 * generation share executeAttempt, which retries transport errors and retryable HTTP statuses
 * through retryOrFail on the injected scheduler. Streaming sends go through executeStreamAttempt,
 * which parses server-sent-event lines as they arrive and retries only while no text has reached
 * the caller. Every chat request gets a trace id from AndroidChatSendDiagnosticStore, and failures
 * are recorded there under the client message id. Two prewarm helpers send warm-up requests that
 * are throttled or deduplicated through companion state shared by all instances.
 */
package cn.fenroren.okichat.android

import java.security.MessageDigest
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * The endpoints and the scheduler are constructor parameters. Pending recall uses its own
 * endpoint, while both prewarm paths build their URLs from the chat endpoint.
 */
internal class AndroidChatRepository(
    private val httpExecutor: AuthenticatedHttpServing,
    private val endpoint: HttpUrl = "https://api.chat-backend.example/v1/chat".toHttpUrl(),
    private val pendingRecallEndpoint: HttpUrl = "https://api.chat-backend.example/v1/oki/pending-recall-reply".toHttpUrl(),
    private val retryScheduler: ChatRetryScheduler = MainLooperChatRetryScheduler()
) : AndroidChatServing, AndroidInternalChatGenerating, AndroidPendingRecallServing {
    /**
     * Shortest overload: it forwards with no creation context and no capability set, and that
     * overload then reaches the full overload with no client turn context.
     */
    override fun send(
        text: String,
        history: List<AndroidChatMessage>,
        profile: AndroidChatProfile,
        clientMessageId: String,
        inputAttachments: List<AndroidChatAttachment>,
        deviceName: String,
        onComplete: (AndroidChatOutcome) -> Unit
    ) {
        send(
            text = text,
            history = history,
            profile = profile,
            clientMessageId = clientMessageId,
            inputAttachments = inputAttachments,
            deviceName = deviceName,
            creationContext = null,
            enabledCapabilities = null,
            onComplete = onComplete
        )
    }

    /**
     * Middle overload: it only adds a null client turn context before delegating to the full
     * overload.
     */
    override fun send(
        text: String,
        history: List<AndroidChatMessage>,
        profile: AndroidChatProfile,
        clientMessageId: String,
        inputAttachments: List<AndroidChatAttachment>,
        deviceName: String,
        creationContext: AndroidCreationRequestContext?,
        enabledCapabilities: Set<String>?,
        onComplete: (AndroidChatOutcome) -> Unit
    ) {
        send(
            text = text,
            history = history,
            profile = profile,
            clientMessageId = clientMessageId,
            inputAttachments = inputAttachments,
            deviceName = deviceName,
            creationContext = creationContext,
            enabledCapabilities = enabledCapabilities,
            clientTurnContext = null,
            onComplete = onComplete
        )
    }

    /**
     * Validates locally before any network work. Failures at this stage call onComplete
     * synchronously, on the caller's thread, and are never retryable.
     */
    override fun send(
        text: String,
        history: List<AndroidChatMessage>,
        profile: AndroidChatProfile,
        clientMessageId: String,
        inputAttachments: List<AndroidChatAttachment>,
        deviceName: String,
        creationContext: AndroidCreationRequestContext?,
        enabledCapabilities: Set<String>?,
        clientTurnContext: AndroidClientTurnContext?,
        onComplete: (AndroidChatOutcome) -> Unit
    ) {
        // The trimmed text is what gets sent, so surrounding whitespace never reaches the server,
        // and whitespace-only input fails as CHAT_INPUT_EMPTY.
        val payloadText = text.trim()
        if (payloadText.isEmpty()) {
            onComplete(AndroidChatOutcome.Failure("CHAT_INPUT_EMPTY", retryable = false))
            return
        }
        // Every attachment must already be an uploaded reference. A single local attachment
        // rejects the whole turn, so uploads have to finish before send is called.
        if (inputAttachments.any { !it.isUploadedReference }) {
            onComplete(AndroidChatOutcome.Failure("CHAT_ATTACHMENT_NOT_UPLOADED", retryable = false))
            return
        }
        val body = AndroidChatContract.requestJson(
            text = payloadText,
            messages = history,
            profile = profile,
            clientMessageId = clientMessageId,
            inputAttachments = inputAttachments,
            creationContext = creationContext,
            enabledCapabilities = enabledCapabilities,
            clientTurnContext = clientTurnContext
        )
        // The trace id is obtained under clientMessageId. Later recordTransportFailure and
        // recordHttpFailure calls for this message use the same key.
        val traceId = AndroidChatSendDiagnosticStore.prepare(clientMessageId)
        // Headers carry the device timezone id, the profile and conversation ids and the fixed
        // model routing constants. The quota-contract header is sent on user turns but not on
        // internal generation.
        val request = Request.Builder()
            .url(endpoint)
            .post(body.toRequestBody("application/json".toMediaType()))
            .header("Accept", "application/json")
            .header("x-aolinu-quota-contract", "text-rounds-v1")
            .header("X-Trace-Id", traceId)
            .header("x-oki-timezone", TimeZone.getDefault().id)
            .header("x-oki-profile-id", profile.profileId)
            .header("x-oki-conversation-id", profile.conversationId)
            .header("x-oki-chat-model-mode", OKI_CHAT_MODEL_MODE)
            .header("x-oki-chat-model-provider", OKI_CHAT_MODEL_PROVIDER)
            .header("x-oki-chat-model-route", OKI_CHAT_MODEL_ROUTE)
            .header("x-oki-chat-model-id", OKI_CHAT_MODEL_ID)
            .build()
        // Starts at attempt 1. Retries reuse this same built Request, so every attempt posts an
        // identical body and trace id.
        executeAttempt(request, deviceName, attempt = 1, onComplete = onComplete, clientMessageId = clientMessageId)
    }

    /**
     * Streaming variant: same validation and payload as send, plus mergedClientMessageIds. It
     * returns a handle that cancels whichever HTTP attempt is currently in flight.
     */
    override fun sendStream(
        text: String,
        history: List<AndroidChatMessage>,
        profile: AndroidChatProfile,
        clientMessageId: String,
        inputAttachments: List<AndroidChatAttachment>,
        deviceName: String,
        creationContext: AndroidCreationRequestContext?,
        enabledCapabilities: Set<String>?,
        clientTurnContext: AndroidClientTurnContext?,
        mergedClientMessageIds: List<String>,
        onSentenceDelta: (String) -> Unit,
        onComplete: (AndroidChatOutcome) -> Unit
    ): AuthenticatedHttpCancellable {
        val payloadText = text.trim()
        if (payloadText.isEmpty()) {
            onComplete(AndroidChatOutcome.Failure("CHAT_INPUT_EMPTY", retryable = false))
            // Early failures still return a handle, a no-op one, so callers can treat the result
            // the same way; onComplete has already run by the time it returns.
            return object : AuthenticatedHttpCancellable { override fun cancel() {} }
        }
        if (inputAttachments.any { !it.isUploadedReference }) {
            onComplete(AndroidChatOutcome.Failure("CHAT_ATTACHMENT_NOT_UPLOADED", retryable = false))
            return object : AuthenticatedHttpCancellable { override fun cancel() {} }
        }
        val body = AndroidChatContract.requestJson(
            text = payloadText,
            messages = history,
            profile = profile,
            clientMessageId = clientMessageId,
            inputAttachments = inputAttachments,
            creationContext = creationContext,
            enabledCapabilities = enabledCapabilities,
            clientTurnContext = clientTurnContext,
            mergedClientMessageIds = mergedClientMessageIds
        )
        val traceId = AndroidChatSendDiagnosticStore.prepare(clientMessageId)
        // stream=1 selects streaming. Accept also lists JSON, which is why the success path can
        // parse a plain JSON body as well as an event stream.
        val streamUrl = endpoint.newBuilder().addQueryParameter("stream", "1").build()
        val request = Request.Builder()
            .url(streamUrl)
            .post(body.toRequestBody("application/json".toMediaType()))
            .header("Accept", "text/event-stream, application/json")
            .header("x-aolinu-quota-contract", "text-rounds-v1")
            .header("X-Trace-Id", traceId)
            .header("x-oki-timezone", TimeZone.getDefault().id)
            .header("x-oki-profile-id", profile.profileId)
            .header("x-oki-conversation-id", profile.conversationId)
            .header("x-oki-chat-model-mode", OKI_CHAT_MODEL_MODE)
            .header("x-oki-chat-model-provider", OKI_CHAT_MODEL_PROVIDER)
            .header("x-oki-chat-model-route", OKI_CHAT_MODEL_ROUTE)
            .header("x-oki-chat-model-id", OKI_CHAT_MODEL_ID)
            .build()
        // Both values are shared by every attempt of this call. cancelled stops scheduled retries
        // from starting, and currentCall holds the handle of the most recently started attempt so
        // cancel can reach it.
        val cancelled = AtomicBoolean(false)
        val currentCall = AtomicReference<AuthenticatedHttpCancellable?>(null)
        executeStreamAttempt(
            request = request,
            deviceName = deviceName,
            attempt = 1,
            clientMessageId = clientMessageId,
            cancelled = cancelled,
            currentCall = currentCall,
            onSentenceDelta = onSentenceDelta,
            onComplete = onComplete
        )
        return object : AuthenticatedHttpCancellable {
            override fun cancel() {
                // The flag is set first so that a retry already queued on the scheduler sees it
                // and reports CHAT_CANCELLED instead of starting. getAndSet(null) means a given
                // call handle is cancelled at most once, even under concurrent cancels.
                cancelled.set(true)
                currentCall.getAndSet(null)?.cancel()
            }
        }
    }

    /**
     * Generates text for the app itself rather than for a user turn. It takes no attachments or
     * capabilities and uses the blocking retry path.
     */
    override fun generateInternal(
        prompt: String,
        history: List<AndroidChatMessage>,
        profile: AndroidChatProfile,
        deviceName: String,
        onComplete: (AndroidChatOutcome) -> Unit
    ) {
        val payloadText = prompt.trim()
        if (payloadText.isEmpty()) {
            onComplete(AndroidChatOutcome.Failure("CHAT_INTERNAL_INPUT_EMPTY", retryable = false))
            return
        }
        // A fresh random id per call, so internal generations never reuse a user message id and
        // each gets its own diagnostic key.
        val clientMessageId = UUID.randomUUID().toString()
        // runtimeMode tells the contract builder that this request is an internal generation.
        val body = AndroidChatContract.requestJson(
            text = payloadText,
            messages = history,
            profile = profile,
            clientMessageId = clientMessageId,
            runtimeMode = "text_internal_generation"
        )
        val traceId = AndroidChatSendDiagnosticStore.prepare(clientMessageId)
        val request = Request.Builder()
            .url(endpoint)
            .post(body.toRequestBody("application/json".toMediaType()))
            .header("Accept", "application/json")
            .header("X-Trace-Id", traceId)
            .header("x-oki-timezone", TimeZone.getDefault().id)
            .header("x-oki-profile-id", profile.profileId)
            .header("x-oki-conversation-id", profile.conversationId)
            .header("x-oki-chat-model-mode", OKI_CHAT_MODEL_MODE)
            .header("x-oki-chat-model-provider", OKI_CHAT_MODEL_PROVIDER)
            .header("x-oki-chat-model-route", OKI_CHAT_MODEL_ROUTE)
            .header("x-oki-chat-model-id", OKI_CHAT_MODEL_ID)
            .build()
        executeAttempt(request, deviceName, attempt = 1, onComplete = onComplete, clientMessageId = clientMessageId)
    }

    /**
     * Asks the recall endpoint whether a reply is waiting after a given server message. Unlike the
     * chat sends it never retries, and it reports failures as terminal or not rather than as
     * retryable.
     */
    override fun fetchPendingRecall(
        afterServerMessageId: String?,
        profile: AndroidChatProfile,
        deviceName: String,
        onComplete: (AndroidPendingRecallOutcome) -> Unit
    ) {
        // Null, empty and blank anchors all collapse to empty and fail as terminal, without
        // sending any request.
        val anchor = afterServerMessageId?.trim().orEmpty()
        if (anchor.isEmpty()) {
            onComplete(AndroidPendingRecallOutcome.Failure("RECALL_ANCHOR_MISSING", terminal = true))
            return
        }
        val url = pendingRecallEndpoint.newBuilder()
            .addQueryParameter("after_server_message_id", anchor)
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .header("x-oki-profile-id", profile.profileId)
            .header("x-oki-conversation-id", profile.conversationId)
            .header("x-oki-chat-model-mode", OKI_CHAT_MODEL_MODE)
            .header("x-oki-chat-model-provider", OKI_CHAT_MODEL_PROVIDER)
            .header("x-oki-chat-model-route", OKI_CHAT_MODEL_ROUTE)
            .header("x-oki-chat-model-id", OKI_CHAT_MODEL_ID)
            .build()
        httpExecutor.execute(request, deviceName) { outcome ->
            when (outcome) {
                // Missing identity and transport errors are both marked terminal here, unlike the
                // chat path, where transport errors are retried.
                AuthenticatedHttpOutcome.MissingDeviceIdentity ->
                    onComplete(AndroidPendingRecallOutcome.Failure("DEVICE_AUTH_MISSING", terminal = true))
                is AuthenticatedHttpOutcome.TransportFailure ->
                    onComplete(AndroidPendingRecallOutcome.Failure("RECALL_TRANSPORT", terminal = true))
                is AuthenticatedHttpOutcome.Response -> {
                    val httpResponse = outcome.value
                    val rawText = String(httpResponse.body, Charsets.UTF_8)
                    if (!httpResponse.isSuccessful) {
                        // A protocol code from the body is preferred; otherwise a 404, for
                        // example, becomes RECALL_HTTP_404. Only the codes in TERMINAL_AUTH_CODES
                        // are terminal, so every other HTTP failure is non-terminal.
                        val code = extractProtocolFailureCode(rawText) ?: "RECALL_HTTP_${httpResponse.code}"
                        onComplete(AndroidPendingRecallOutcome.Failure(code, code in TERMINAL_AUTH_CODES))
                        return@execute
                    }
                    // A successful but blank body means nothing is pending, not an error.
                    if (rawText.isBlank()) {
                        onComplete(AndroidPendingRecallOutcome.Empty)
                        return@execute
                    }
                    val root = runCatching { JSONObject(rawText) }.getOrNull()
                    if (root == null) {
                        onComplete(AndroidPendingRecallOutcome.Failure("RECALL_RESPONSE_INVALID", terminal = true))
                        return@execute
                    }
                    // A missing reply object, or missing or blank text, yields Empty. Only
                    // non-blank trimmed text produces a Reply.
                    val text = root.optJSONObject("reply")?.optString("text")?.trim().orEmpty()
                    onComplete(
                        if (text.isEmpty()) AndroidPendingRecallOutcome.Empty
                        else AndroidPendingRecallOutcome.Reply(text = text)
                    )
                }
            }
        }
    }

    /**
     * Runs one blocking attempt. Each branch of its callback either calls onComplete or goes
     * through retryOrFail, which completes or schedules the next attempt.
     */
    private fun executeAttempt(
        request: Request,
        deviceName: String,
        attempt: Int,
        onComplete: (AndroidChatOutcome) -> Unit,
        clientMessageId: String? = null
    ) {
        httpExecutor.execute(request, deviceName) { outcome ->
            when (outcome) {
                // Retrying cannot supply a device identity, so this case fails at once as
                // non-retryable.
                AuthenticatedHttpOutcome.MissingDeviceIdentity -> {
                    AndroidChatSendDiagnosticStore.recordTransportFailure(clientMessageId, "DEVICE_AUTH_MISSING")
                    onComplete(AndroidChatOutcome.Failure("DEVICE_AUTH_MISSING", retryable = false))
                }
                is AuthenticatedHttpOutcome.TransportFailure -> {
                    // Timeouts are not retried here but are returned as retryable, which leaves
                    // the decision to the caller. Both the executor's timeout code and the chat
                    // timeout code map to CHAT_TIMEOUT.
                    if (outcome.code == "AUTHENTICATED_HTTP_TIMEOUT" || outcome.code == "CHAT_TIMEOUT") {
                        AndroidChatSendDiagnosticStore.recordTransportFailure(clientMessageId, "CHAT_TIMEOUT")
                        onComplete(AndroidChatOutcome.Failure("CHAT_TIMEOUT", retryable = true))
                    } else {
                        AndroidChatSendDiagnosticStore.recordTransportFailure(clientMessageId, "CHAT_TRANSPORT")
                        // Other transport errors are recorded on each attempt and then retried
                        // with backoff.
                        retryOrFail(request, deviceName, attempt, "CHAT_TRANSPORT", onComplete, clientMessageId)
                    }
                }
                is AuthenticatedHttpOutcome.Response -> {
                    val httpResponse = outcome.value
                    if (httpResponse.isSuccessful) {
                        // The body is decoded as UTF-8 and parsed. An unparsable 2xx body is
                        // recorded and fails as CHAT_RESPONSE_INVALID without a retry.
                        val envelope = AndroidChatContract.parseResponseEnvelope(String(httpResponse.body, Charsets.UTF_8))
                        if (envelope == null) AndroidChatSendDiagnosticStore.recordTransportFailure(clientMessageId, "CHAT_RESPONSE_INVALID")
                        onComplete(
                            envelope?.let {
                                AndroidChatOutcome.Success(
                                    it.message, it.capabilityActions, it.serverMessageId, it.recallPending, it.restState
                                )
                            } ?: AndroidChatOutcome.Failure("CHAT_RESPONSE_INVALID", retryable = false)
                        )
                    } else {
                        // Example: a 503 with no protocol code becomes CHAT_HTTP_503; it is not a
                        // quota kind and falls in 500..599, so it is retried. A 400 is never
                        // retried, and neither is a 429 whose body carries a quota code.
                        val code = extractProtocolFailureCode(String(httpResponse.body, Charsets.UTF_8))
                            ?: "CHAT_HTTP_${httpResponse.code}"
                        // Quota failures are never retried; otherwise 408, 429 and 5xx are.
                        val retryable = AndroidCompanionQuotaPolicy.chatQuotaKind(code) == null
                            && (httpResponse.code == 408 || httpResponse.code == 429 || httpResponse.code in 500..599)
                        // Stores the server's own X-Trace-Id response header alongside the status,
                        // which may be null if the header is absent.
                        AndroidChatSendDiagnosticStore.recordHttpFailure(
                            clientMessageId,
                            httpResponse.code,
                            code,
                            httpResponse.headers["X-Trace-Id"]
                        )
                        if (retryable) retryOrFail(request, deviceName, attempt, code, onComplete, clientMessageId)
                        else onComplete(AndroidChatOutcome.Failure(code, retryable = false))
                    }
                }
            }
        }
    }

    /**
     * Backoff: attempt 1 fails and waits 250 ms, attempt 2 fails and waits 700 ms, and attempt 3
     * fails and reports the code with retryable=true. The index attempt-1 stays inside
     * RETRY_DELAYS_MS because it is read only while attempt < MAX_ATTEMPTS.
     */
    private fun retryOrFail(
        request: Request,
        deviceName: String,
        attempt: Int,
        code: String,
        onComplete: (AndroidChatOutcome) -> Unit,
        clientMessageId: String? = null
    ) {
        // Running out of attempts still reports retryable=true, so the caller may offer a manual
        // retry.
        if (attempt >= MAX_ATTEMPTS) {
            onComplete(AndroidChatOutcome.Failure(code, retryable = true))
            return
        }
        val delayMs = RETRY_DELAYS_MS[attempt - 1]
        retryScheduler.schedule(delayMs) {
            executeAttempt(request, deviceName, attempt + 1, onComplete, clientMessageId)
        }
    }

    /**
     * Runs one streaming attempt with fresh per-attempt buffers. Retries are started through the
     * scheduler only while nothing has been shown to the caller.
     */
    private fun executeStreamAttempt(
        request: Request,
        deviceName: String,
        attempt: Int,
        clientMessageId: String,
        cancelled: AtomicBoolean,
        currentCall: AtomicReference<AuthenticatedHttpCancellable?>,
        onSentenceDelta: (String) -> Unit,
        onComplete: (AndroidChatOutcome) -> Unit
    ) {
        // Checked at the start of each attempt, so a retry that was scheduled before cancel ends
        // as a CHAT_CANCELLED completion.
        if (cancelled.get()) {
            onComplete(AndroidChatOutcome.Failure("CHAT_CANCELLED", retryable = false))
            return
        }
        // deltaEmitted guards retries. Once any text has been passed on, retrying would resend the
        // turn after partial output, so failures stop retrying and report non-retryable.
        val deltaEmitted = AtomicBoolean(false)
        val streamText = StringBuilder()
        // A Done frame fills only one of these two: the final JSON envelope text, or an error code
        // with an optional message.
        val streamDoneRawJson = AtomicReference<String?>(null)
        val streamDoneError = AtomicReference<Pair<String, String?>?>(null)

        // Used both for live streaming and for the replay of a buffered body further down. Lines
        // the parser cannot read come back as null and are skipped.
        fun handleStreamLine(line: String) {
            when (val frame = AndroidChatReplyIntegrity.parseSseLine(line) ?: return) {
                AndroidChatSseFrame.Comment -> return
                is AndroidChatSseFrame.Delta -> {
                    deltaEmitted.set(true)
                    streamText.append(frame.text)
                    // Passes the accumulated text, not the fragment: deltas "Hi" then " there"
                    // produce "Hi" and then "Hi there".
                    onSentenceDelta(streamText.toString())
                }
                is AndroidChatSseFrame.Done -> {
                    if (frame.errorCode != null) {
                        streamDoneError.set(frame.errorCode to frame.errorMessage)
                    } else {
                        streamDoneRawJson.set(frame.rawJsonText)
                    }
                }
            }
        }
        // Each SSE line goes to handleStreamLine, and the outcome callback then chooses between
        // success, retry and failure.
        val call = httpExecutor.executeStream(
            request = request,
            deviceName = deviceName,
            onLine = ::handleStreamLine
        ) { outcome ->
            when (outcome) {
                AuthenticatedHttpOutcome.MissingDeviceIdentity -> {
                    AndroidChatSendDiagnosticStore.recordTransportFailure(clientMessageId, "DEVICE_AUTH_MISSING")
                    onComplete(AndroidChatOutcome.Failure("DEVICE_AUTH_MISSING", retryable = false))
                }
                is AuthenticatedHttpOutcome.TransportFailure -> {
                    // A transport failure after cancel is reported as CHAT_CANCELLED, whatever its
                    // own code.
                    if (cancelled.get() || outcome.code == "CHAT_CANCELLED") {
                        onComplete(AndroidChatOutcome.Failure("CHAT_CANCELLED", retryable = false))
                        return@executeStream
                    }
                    if (outcome.code == "AUTHENTICATED_HTTP_TIMEOUT" || outcome.code == "CHAT_TIMEOUT") {
                        AndroidChatSendDiagnosticStore.recordTransportFailure(clientMessageId, "CHAT_TIMEOUT")
                        onComplete(AndroidChatOutcome.Failure("CHAT_TIMEOUT", retryable = true))
                        return@executeStream
                    }
                    // Retries only before any delta and while attempt < 3. For example, a drop on
                    // attempt 1 with no text waits 250 ms and starts attempt 2.
                    if (!deltaEmitted.get() && attempt < MAX_ATTEMPTS) {
                        val delayMs = RETRY_DELAYS_MS[attempt - 1]
                        retryScheduler.schedule(delayMs) {
                            executeStreamAttempt(
                                request = request,
                                deviceName = deviceName,
                                attempt = attempt + 1,
                                clientMessageId = clientMessageId,
                                cancelled = cancelled,
                                currentCall = currentCall,
                                onSentenceDelta = onSentenceDelta,
                                onComplete = onComplete
                            )
                        }
                    } else {
                        AndroidChatSendDiagnosticStore.recordTransportFailure(clientMessageId, "CHAT_TRANSPORT")
                        // retryable is true only when no text was emitted; once partial text has
                        // been shown, the caller is told not to resend.
                        onComplete(AndroidChatOutcome.Failure("CHAT_TRANSPORT", retryable = !deltaEmitted.get()))
                    }
                }
                is AuthenticatedHttpOutcome.Response -> {
                    val httpResponse = outcome.value
                    if (!httpResponse.isSuccessful) {
                        val code = extractProtocolFailureCode(String(httpResponse.body, Charsets.UTF_8))
                            ?: "CHAT_HTTP_${httpResponse.code}"
                        // Same rule as the blocking path, with one addition: no retry once text
                        // has been emitted.
                        val retryable = AndroidCompanionQuotaPolicy.chatQuotaKind(code) == null
                            && (httpResponse.code == 408 || httpResponse.code == 429 || httpResponse.code in 500..599)
                            && !deltaEmitted.get()
                        AndroidChatSendDiagnosticStore.recordHttpFailure(
                            clientMessageId,
                            httpResponse.code,
                            code,
                            httpResponse.headers["X-Trace-Id"]
                        )
                        if (retryable && attempt < MAX_ATTEMPTS) {
                            val delayMs = RETRY_DELAYS_MS[attempt - 1]
                            retryScheduler.schedule(delayMs) {
                                executeStreamAttempt(
                                    request = request,
                                    deviceName = deviceName,
                                    attempt = attempt + 1,
                                    clientMessageId = clientMessageId,
                                    cancelled = cancelled,
                                    currentCall = currentCall,
                                    onSentenceDelta = onSentenceDelta,
                                    onComplete = onComplete
                                )
                            }
                        } else {
                            // Reached when the failure is not retryable or when attempts are used
                            // up; in the second case retryable stays true.
                            onComplete(AndroidChatOutcome.Failure(code, retryable = retryable))
                        }
                        return@executeStream
                    }
                    val bodyText = String(httpResponse.body, Charsets.UTF_8)
                    // The JSON from the Done frame is the preferred source of the final envelope.
                    var envelope = streamDoneRawJson.get()?.let { AndroidChatContract.parseResponseEnvelope(it) }
                    // Fallbacks run only when there is neither a Done envelope nor a Done error;
                    // the first fallback parses the whole body as a single JSON envelope.
                    if (envelope == null && streamDoneError.get() == null && bodyText.isNotBlank()) {
                        envelope = AndroidChatContract.parseResponseEnvelope(bodyText)
                        // Body may be an unconsumed SSE stream: replay its lines through the frame parser.
                        if (envelope == null && bodyText.contains("data:")) {
                            // The replay can also fire onSentenceDelta and set deltaEmitted, and
                            // it may set streamDoneError instead of producing an envelope.
                            bodyText.lineSequence().forEach(::handleStreamLine)
                            envelope = streamDoneRawJson.get()?.let { AndroidChatContract.parseResponseEnvelope(it) }
                        }
                    }
                    // A Done error wins over everything else and is reported even on a 2xx status;
                    // it is retryable only if no text was emitted.
                    val doneError = streamDoneError.get()
                    if (doneError != null) {
                        AndroidChatSendDiagnosticStore.recordHttpFailure(
                            clientMessageId,
                            httpResponse.code,
                            doneError.first,
                            httpResponse.headers["X-Trace-Id"]
                        )
                        onComplete(AndroidChatOutcome.Failure(doneError.first, retryable = !deltaEmitted.get()))
                        return@executeStream
                    }
                    // No envelope came from any source, so the failure is recorded and reported
                    // without a retry.
                    if (envelope == null) {
                        AndroidChatSendDiagnosticStore.recordTransportFailure(clientMessageId, "CHAT_RESPONSE_INVALID")
                        onComplete(AndroidChatOutcome.Failure("CHAT_RESPONSE_INVALID", retryable = false))
                        return@executeStream
                    }
                    onComplete(
                        AndroidChatOutcome.Success(
                            envelope.message, envelope.capabilityActions, envelope.serverMessageId, envelope.recallPending, envelope.restState
                        )
                    )
                }
            }
        }
        // Set after executeStream returns; each retry overwrites it with the newer attempt's
        // handle.
        currentCall.set(call)
    }

    /**
     * Companion state is shared by every instance in the process, so the prewarm throttle and the
     * soul dedupe work process-wide.
     */
    companion object {
        /**
         * Counts every attempt, including the first, so RETRY_DELAYS_MS needs MAX_ATTEMPTS - 1
         * entries.
         */
        private const val MAX_ATTEMPTS = 3
        private const val OKI_CHAT_MODEL_MODE = "roleplay"
        private const val OKI_CHAT_MODEL_PROVIDER = "volcengine_ark"
        private const val OKI_CHAT_MODEL_ROUTE = "chat_completions"
        private const val OKI_CHAT_MODEL_ID = "YOUR_ARK_ENDPOINT_ID"
        /**
         * Delays before attempts 2 and 3, in milliseconds.
         */
        private val RETRY_DELAYS_MS = longArrayOf(250L, 700L)
        /**
         * Only these failure codes make a pending-recall fetch terminal after an HTTP error.
         */
        private val TERMINAL_AUTH_CODES = setOf(
            "DEVICE_BINDING_REVOKED",
            "ACCOUNT_SESSION_REPLACED"
        )

        /**
         * Volatile so that each thread sees the latest stamp written by any instance.
         */
        @Volatile
        private var lastEndpointPrewarmAtMs: Long = 0L
        private const val ENDPOINT_PREWARM_MIN_INTERVAL_MS = 25_000L

        /**
         * A concurrent set of profileId|hash keys whose prewarm has been confirmed. It is only
         * ever added to, so it lasts for the life of the process.
         */
        private val prewarmedSoulKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    /**
     * 预热聊天 endpoint：命中 `POST /v1/chat/prewarm`。
     * 距上次预热不足 [ENDPOINT_PREWARM_MIN_INTERVAL_MS] 时跳过；force=true 时忽略该间隔。结果被忽略。
     */
    fun prewarmEndpoint(profileId: String, deviceName: String, force: Boolean = false) {
        // Blank ids fall back to "warm", so the body and the header are never empty.
        val safeProfileId = profileId.trim().ifEmpty { "warm" }
        val now = System.currentTimeMillis()
        // Throttle example: with the last stamp at 100000 ms, a call at 120000 is skipped (20000 <
        // 25000), while one at 125000 goes out. force bypasses only this check.
        if (!force && now - lastEndpointPrewarmAtMs < ENDPOINT_PREWARM_MIN_INTERVAL_MS) return
        // The stamp is set before the request is built or sent, so the interval counts from the
        // attempt, whatever its result.
        lastEndpointPrewarmAtMs = now
        // An absolute path replaces the endpoint's path and keeps its scheme and host. If resolve
        // returns null, the call ends silently.
        val prewarmEndpoint = endpoint.resolve("/v1/chat/prewarm") ?: return
        // The prewarm carries only the profile id; no conversation id and no trace id are sent.
        val body = JSONObject().put("profile_id", safeProfileId).toString()
        val request = Request.Builder()
            .url(prewarmEndpoint)
            .post(body.toRequestBody("application/json".toMediaType()))
            .header("Accept", "application/json")
            .header("x-oki-profile-id", safeProfileId)
            .header("x-oki-chat-model-mode", OKI_CHAT_MODEL_MODE)
            .header("x-oki-chat-model-provider", OKI_CHAT_MODEL_PROVIDER)
            .header("x-oki-chat-model-route", OKI_CHAT_MODEL_ROUTE)
            .header("x-oki-chat-model-id", OKI_CHAT_MODEL_ID)
            .build()
        httpExecutor.execute(request, deviceName) { /* 结果被忽略 */ }
    }

    /**
     * 预热角色灵魂（命中 `?prewarm=1`）。出生输入为空时跳过。
     * 按 profileId + 出生输入哈希去重：进程内确认预热成功后，同一组合不再重复请求。
     */
    fun prewarmSoul(profile: AndroidChatProfile, deviceName: String) {
        // The birthInput text from the persona context is what the warm-up is keyed on. A missing
        // or blank value means the profile is never prewarmed.
        val relationshipContract = profile.personaContext.optString("birthInput").trim()
        if (relationshipContract.isEmpty()) return
        // Takes the first 6 bytes of the SHA-256 digest as 12 lowercase hex characters. If the
        // digest is unavailable, the hash falls back to "default".
        val contractHash = runCatching {
            MessageDigest.getInstance("SHA-256")
                .digest(relationshipContract.toByteArray(Charsets.UTF_8))
                .take(6)
                .joinToString("") { "%02x".format(it) }
        }.getOrDefault("default")
        val key = "${profile.profileId}|$contractHash"
        // A key is present only after a confirmed prewarm, so calls made before that confirmation
        // arrives still send requests.
        if (key in prewarmedSoulKeys) return
        val prewarmEndpoint = endpoint.newBuilder().addQueryParameter("prewarm", "1").build()
        // The body is built directly through the contract with empty text and no history. send
        // would reject empty text, so this path does not go through it.
        val body = AndroidChatContract.requestJson(
            text = "",
            messages = emptyList(),
            profile = profile,
            clientMessageId = "prewarm-${UUID.randomUUID()}",
            inputAttachments = emptyList()
        )
        val request = Request.Builder()
            .url(prewarmEndpoint)
            .post(body.toRequestBody("application/json".toMediaType()))
            .header("Accept", "application/json")
            .header("x-oki-profile-id", profile.profileId)
            .header("x-oki-conversation-id", profile.conversationId)
            .header("x-oki-chat-model-mode", OKI_CHAT_MODEL_MODE)
            .header("x-oki-chat-model-provider", OKI_CHAT_MODEL_PROVIDER)
            .header("x-oki-chat-model-route", OKI_CHAT_MODEL_ROUTE)
            .header("x-oki-chat-model-id", OKI_CHAT_MODEL_ID)
            .build()
        httpExecutor.execute(request, deviceName) { outcome ->
            // 只有服务端明确确认 prewarmed:true 才记录；网络/解析失败时不记录，下次会再次预热。
            val prewarmed = (outcome as? AuthenticatedHttpOutcome.Response)
                ?.takeIf { it.value.isSuccessful }
                ?.let { response ->
                    runCatching {
                        // The raw bytes are decoded as UTF-8. A missing prewarmed field or
                        // unparsable JSON counts as false.
                        JSONObject(response.value.body.toString(Charsets.UTF_8)).optBoolean("prewarmed", false)
                    }.getOrDefault(false)
                } == true
            if (prewarmed) prewarmedSoulKeys.add(key)
        }
    }
}
