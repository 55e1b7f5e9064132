/*
 * Runs one voice-control command for a profile over a WebSocket. perform validates input and
 * resets per-request state, requestToken fetches a device token, and connect opens the socket and
 * arms a 45-second timeout. The listener then passes parsed server messages to accept and
 * transport errors to handleFailure. A generation counter, bumped by each perform and close, and a
 * per-connection attempt number let callbacks from superseded requests or sockets be dropped.
 * Shared fields are guarded by synchronized(this), and observer callbacks run outside the lock;
 * complete and fail clear the observer, so a request yields at most one Completed or Failure
 * event.
 */
package cn.fenroren.okichat.android

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * Unless a scheduler is passed in, timeouts run on the companion's single shared daemon thread.
 */
internal class AndroidVoiceControlClient(
    private val tokenProvider: DeviceTokenProvider,
    private val deviceName: String,
    private val webSocketFactory: WebSocket.Factory = AndroidHttpClientFactory.newWebSocketClient(),
    private val baseUrl: String = "wss://voice.example/ws",
    private val timeoutScheduler: AndroidVoiceTimeoutScheduler = sharedTimeoutScheduler
) : AndroidVoiceControlServing {
    /**
     * Incremented by perform and close; every asynchronous path captures its value and returns
     * early once it has changed.
     */
    private var generation: Long = 0
    /**
     * Counts connections over the instance's lifetime and is never reset, so callbacks from a
     * socket replaced by a retry fail isCurrent.
     */
    private var attempt = 0
    private var socket: WebSocket? = null
    private var command: AndroidVoiceControlCommand? = null
    private var profileId: String? = null
    private var observer: ((AndroidVoiceControlEvent) -> Unit)? = null
    private var token: String? = null
    /**
     * Limits each request to one token-refresh retry.
     */
    private var retryUsed = false
    /**
     * Set once the server has sent a status, an upload confirmation or a completing state; after
     * that, failures are no longer retried.
     */
    private var sawServerSignal = false
    private var sawStatus = false
    /**
     * Latest state from the server; VoiceSet builds its completion state from it.
     */
    private var lastState: AndroidVoiceServiceState = AndroidVoiceServiceState()
    private var timeout: AndroidVoiceTimeoutHandle? = null

    override fun perform(
        command: AndroidVoiceControlCommand,
        profileId: String,
        observer: (AndroidVoiceControlEvent) -> Unit
    ) {
        val safeProfile = profileId.trim()
        // The trimmed id must hold 1 to 256 characters; rejected input gets a Failure without
        // touching any stored state.
        if (safeProfile.isEmpty() || safeProfile.length > 256) {
            observer(AndroidVoiceControlEvent.Failure("缺少角色身份，暂时不能设置音色。"))
            return
        }
        if (command is AndroidVoiceControlCommand.SetSystem && command.voiceId.isBlank()) {
            observer(AndroidVoiceControlEvent.Failure("缺少系统音色，暂时不能切换。"))
            return
        }
        if (command is AndroidVoiceControlCommand.Upload && command.audio.data.isEmpty()) {
            observer(AndroidVoiceControlEvent.Failure("音频为空，换一段再试。"))
            return
        }

        // Bumping the generation and cancelling the old socket in one locked step invalidates
        // every callback of the previous request before the new fields are stored.
        val currentGeneration = synchronized(this) {
            generation += 1
            closeActiveLocked(cancel = true)
            this.command = command
            this.profileId = safeProfile
            this.observer = observer
            token = null
            retryUsed = false
            sawServerSignal = false
            sawStatus = false
            lastState = AndroidVoiceServiceState()
            generation
        }

        // The initial status is sent before any network work starts.
        observer(AndroidVoiceControlEvent.Status(AndroidVoiceControlContract.initialStatus(command)))
        requestToken(currentGeneration, forceRefresh = false, rejectedToken = null)
    }

    /**
     * No terminal event is sent; the bumped generation silently drops pending token callbacks,
     * timeouts and socket events.
     */
    override fun close() {
        synchronized(this) {
            generation += 1
            closeActiveLocked(cancel = true)
            command = null
            profileId = null
            observer = null
            token = null
        }
    }

    private fun requestToken(
        currentGeneration: Long,
        forceRefresh: Boolean,
        rejectedToken: String?
    ) {
        tokenProvider.tokenForAuthenticatedRequest(
            forceRefresh = forceRefresh,
            rejectedToken = rejectedToken,
            deviceName = deviceName
        ) { refreshedToken ->
            if (refreshedToken.isNullOrBlank()) {
                // The message depends on whether this was the forced refresh after a failed
                // connection.
                val message = if (forceRefresh) {
                    "设备鉴权刷新失败，暂时不能设置音色。"
                } else {
                    "缺少设备鉴权 Token，暂时不能设置音色。"
                }
                fail(currentGeneration, message)
            } else {
                connect(currentGeneration, refreshedToken)
            }
        }
    }

    private fun connect(currentGeneration: Long, token: String) {
        val activeCommand: AndroidVoiceControlCommand
        val activeProfile: String
        val connectionAttempt: Int
        synchronized(this) {
            // A superseded request, or one already ended by complete or fail, stops here without
            // reporting.
            if (generation != currentGeneration) return
            activeCommand = command ?: return
            activeProfile = profileId ?: return
            this.token = token
            // Incrementing before the socket exists makes the previous socket's callbacks stale at
            // once.
            attempt += 1
            connectionAttempt = attempt
        }

        // Any exception while building the request ends the request through fail.
        val request = runCatching {
            AndroidVoiceControlContract.request(baseUrl, token, activeProfile)
        }.getOrElse {
            fail(currentGeneration, "语音服务地址不可用。")
            return
        }
        val newSocket = webSocketFactory.newWebSocket(
            request,
            listener(currentGeneration, connectionAttempt, activeCommand)
        )
        // newWebSocket runs outside the lock, so the state is rechecked; if perform, close or
        // another connect ran meanwhile, the new socket is cancelled instead of stored.
        synchronized(this) {
            if (generation != currentGeneration || attempt != connectionAttempt) {
                newSocket.cancel()
                return
            }
            socket = newSocket
            timeout?.cancel()
            // Each connection gets a fresh 45,000 ms timer that replaces any older one, so a retry
            // restarts the clock; if the request has already ended, the generation check in fail
            // drops the timeout.
            timeout = timeoutScheduler.schedule(45_000L) {
                fail(currentGeneration, "音色服务响应超时，请稍后再试。")
            }
        }
    }

    private fun listener(
        currentGeneration: Long,
        currentAttempt: Int,
        activeCommand: AndroidVoiceControlCommand
    ): WebSocketListener {
        return object : WebSocketListener() {
            override fun onOpen(
                webSocket: WebSocket,
                response: Response
            ) {
                // When payload yields null, nothing is sent on open.
                AndroidVoiceControlContract.payload(activeCommand)?.let { payload ->
                    if (!webSocket.send(payload)) {
                        handleFailure(
                            generation = currentGeneration,
                            currentAttempt = currentAttempt,
                            message = "音色请求发送失败。"
                        )
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                accept(
                    generation = currentGeneration,
                    currentAttempt = currentAttempt,
                    message = AndroidVoiceControlContract.parse(text)
                )
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                accept(
                    generation = currentGeneration,
                    currentAttempt = currentAttempt,
                    message = AndroidVoiceControlContract.parse(bytes.utf8())
                )
            }

            override fun onClosed(
                webSocket: WebSocket,
                code: Int,
                reason: String
            ) {
                // Code 1000 is a normal closure and is ignored; any other code goes through
                // handleFailure and may trigger the retry.
                if (code != 1000) {
                    handleFailure(
                        generation = currentGeneration,
                        currentAttempt = currentAttempt,
                        message = "音色服务连接已断开。"
                    )
                }
            }

            override fun onFailure(
                webSocket: WebSocket,
                t: Throwable,
                response: Response?
            ) {
                // A handshake response gives its status, for example "HTTP 401"; otherwise the
                // exception's simple class name is used.
                val reason = response?.let { "HTTP ${it.code}" } ?: t.javaClass.simpleName
                handleFailure(
                    generation = currentGeneration,
                    currentAttempt = currentAttempt,
                    message = "音色服务连接失败：$reason"
                )
            }
        }
    }

    internal fun accept(
        generation: Long,
        currentAttempt: Int,
        message: AndroidVoiceControlMessage
    ) {
        when (message) {
            AndroidVoiceControlMessage.Ignored -> Unit
            is AndroidVoiceControlMessage.Status -> synchronized(this) {
                if (!isCurrent(generation, currentAttempt)) return
                // Any status, even a blank one that is not forwarded, marks the server as having
                // answered and so disables the retry.
                sawServerSignal = true
                sawStatus = true
                observer
            }?.let { targetObserver ->
                if (message.message.isNotBlank()) {
                    targetObserver(AndroidVoiceControlEvent.Status(message.message))
                }
            }
            is AndroidVoiceControlMessage.Error -> {
                // Unlike the other branches, this one checks only the generation (inside fail),
                // not the attempt number.
                if (message.code.isNotBlank()) {
                    tokenProvider.handleAuthenticatedRejection(message.code)
                }
                fail(generation, normalizeServerError(message.message))
            }
            // Only Upload commands complete on VoiceSet; for other commands it is ignored. The
            // completed state is lastState with mode "clone", hasClone and custom set.
            AndroidVoiceControlMessage.VoiceSet -> {
                val completion = synchronized(this) {
                    if (!isCurrent(generation, currentAttempt)) return
                    val activeCommand = command as? AndroidVoiceControlCommand.Upload
                        ?: return
                    sawServerSignal = true
                    Pair(lastState.copy(mode = "clone", hasClone = true, custom = true), activeCommand)
                }
                complete(
                    generation = generation,
                    state = completion.first,
                    message = AndroidVoiceControlContract.completionMessage(completion.second)
                )
            }
            is AndroidVoiceControlMessage.State -> {
                val snapshot = synchronized(this) {
                    if (!isCurrent(generation, currentAttempt)) return
                    // lastState is updated before the command check, and every State from the
                    // current attempt reaches the observer even when it is not complete.
                    lastState = message.value
                    val activeCommand = command ?: return
                    val isComplete = AndroidVoiceControlContract.isComplete(
                        activeCommand,
                        message.value,
                        sawStatus
                    )
                    if (isComplete) sawServerSignal = true
                    Triple(observer, activeCommand, isComplete)
                }
                // The State event is delivered before Completed, so the observer sees the final
                // state first.
                snapshot.first?.invoke(AndroidVoiceControlEvent.State(message.value))
                if (snapshot.third) {
                    complete(
                        generation = generation,
                        state = message.value,
                        message = AndroidVoiceControlContract.completionMessage(snapshot.second)
                    )
                }
            }
        }
    }

    /**
     * Example: the first connection fails with HTTP 401 before any message arrives. retryUsed and
     * sawServerSignal are false, so the socket is cancelled and a forced refresh runs with the
     * rejected token. A second failure then reaches fail with its own message.
     */
    internal fun handleFailure(
        generation: Long,
        currentAttempt: Int,
        message: String
    ) {
        // Retry once with a refreshed token while the server has not answered yet.
        val refreshToken = synchronized(this) {
            if (!isCurrent(generation, currentAttempt)) return
            if (retryUsed || sawServerSignal) {
                null
            } else {
                retryUsed = true
                val stale = token
                closeActiveLocked(cancel = true)
                stale
            }
        }
        // A null stored token also leads to fail, even though retryUsed has just been set.
        if (refreshToken != null) {
            requestToken(generation, forceRefresh = true, rejectedToken = refreshToken)
        } else {
            fail(generation, message)
        }
    }

    private fun complete(
        generation: Long,
        state: AndroidVoiceServiceState,
        message: String
    ) {
        val targetObserver = synchronized(this) {
            if (this.generation != generation) return
            val target = observer
            // Success closes the socket gracefully with code 1000 instead of cancelling it; the
            // observer is cleared anyway, so onClosed has no effect.
            closeActiveLocked(cancel = false)
            command = null
            profileId = null
            observer = null
            token = null
            target
        }
        targetObserver?.invoke(AndroidVoiceControlEvent.Completed(state, message))
    }

    private fun fail(generation: Long, message: String) {
        val targetObserver = synchronized(this) {
            if (this.generation != generation) return
            val target = observer
            closeActiveLocked(cancel = true)
            command = null
            profileId = null
            observer = null
            token = null
            target
        }
        targetObserver?.invoke(AndroidVoiceControlEvent.Failure(message))
    }

    /**
     * A null observer means the request has already completed, failed or been closed.
     */
    private fun isCurrent(generation: Long, currentAttempt: Int): Boolean {
        return this.generation == generation &&
            attempt == currentAttempt &&
            observer != null
    }

    /**
     * Callers must hold the lock. The fields are cleared before the old socket is closed, so later
     * checks find nothing active.
     */
    private fun closeActiveLocked(cancel: Boolean = false) {
        timeout?.cancel()
        timeout = null
        val active = socket
        socket = null
        if (cancel) active?.cancel() else active?.close(1000, null)
    }

    private fun normalizeServerError(message: String): String {
        // A blank server message becomes the default text, and messages containing any of three
        // marker phrases are replaced by one fixed message.
        val text = message.trim().ifBlank { "音色设置失败。" }
        return if (
            text.contains("即将开放") ||
            text.contains("暂未开放") ||
            text.contains("全云")
        ) {
            "克隆音色服务还没开放，当前继续使用系统音色。"
        } else {
            text
        }
    }

    private companion object {
        /**
         * A daemon thread, so pending timeouts never keep the process alive; it is shared by every
         * instance that uses the default scheduler.
         */
        val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "oki-voice-control-timeout").apply { isDaemon = true }
        }

        val sharedTimeoutScheduler = AndroidVoiceTimeoutScheduler { delayMs, action ->
            val future = executor.schedule(Runnable { action() }, delayMs, TimeUnit.MILLISECONDS)
            AndroidVoiceTimeoutHandle {
                // cancel(false) does not interrupt a timeout action that is already running;
                // fail's generation check handles that case.
                future.cancel(false)
            }
        }
    }
}
