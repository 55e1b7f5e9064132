/*
 * Keeps one server-sent-events stream per active account and profile scope running on its own
 * daemon thread, and turns stream events into pulls that run on a worker pool. attachForeground
 * records the active scope and its collaborators under stateLock, starts or keeps the stream
 * thread, registers a connectivity callback and triggers a pull; detachForeground and stopAll
 * clear that state and stop the stream. Each stream thread is tagged with a generation number, and
 * stopSseLocked bumps sseGeneration so older threads see a mismatch and exit. triggerSync stores
 * only the latest request and starts a worker only when flightGate.tryBegin() succeeds.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import java.io.InterruptedIOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Keeps a server-sent-events sync stream open for the foreground chat scope.
 *
 * Stream events are only wakeup hints: each accepted event triggers a pull, and listeners are
 * notified on the main thread once a pull imported messages or advanced the cursor.
 */
internal object AndroidPhysicalRealtimeSyncCoordinator {
    /**
     * When non-null, this client is used for every new stream call, because sseClient is a getter
     * read at each call.
     */
    @Volatile
    var sseClientOverride: OkHttpClient? = null

    /**
     * A callTimeout of zero lets a stream stay open indefinitely, while the 300-second read
     * timeout fails a stream that is silent for five minutes so the loop can reconnect.
     */
    private val defaultSseClient: OkHttpClient by lazy {
        AndroidHttpClientFactory.newApiClientBuilder()
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
    }
    private val sseClient: OkHttpClient get() = sseClientOverride ?: defaultSseClient
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Copy-on-write lets listeners be added or removed while the main thread iterates; adding the
     * same lambda instance twice stores it once.
     */
    private val updateListeners = CopyOnWriteArraySet<(AndroidPhysicalSyncUpdateEvent) -> Unit>()
    private val syncExecutor = Executors.newCachedThreadPool { runnable ->
        // Pulls run on daemon worker threads, never on the main thread.
        Thread(runnable, "oki-physical-realtime-sync").apply { isDaemon = true }
    }
    /**
     * Guards the active fields, sseScope, sseThread, latestTriggerRequest and
     * connectivityCallback.
     */
    private val stateLock = Any()
    private val flightGate = AndroidPhysicalSyncFlightGate()
    /**
     * Published so stopSseLocked can cancel a blocking stream read from another thread.
     */
    private val activeSseCall = AtomicReference<Call?>(null)

    /**
     * A detachForeground call that passes a different owner is ignored, so only the caller that
     * attached last can detach.
     */
    private var activeOwner: String? = null
    private var activeScope: AndroidPhysicalSyncScope? = null
    private var activeTokenProvider: DeviceTokenProvider? = null
    private var activeStore: ChatMessageStore? = null
    private var activeAppContext: Context? = null
    private var sseScope: AndroidPhysicalSyncScope? = null
    private var sseThread: Thread? = null
    /**
     * Stream threads read this without the lock; every increment happens while stateLock is held.
     */
    @Volatile
    private var sseGeneration = 0L
    /**
     * Only the most recent trigger is kept, and each new trigger overwrites it.
     */
    private var latestTriggerRequest: PendingSyncRequest? = null

    /**
     * The returned function removes the listener.
     */
    fun addUpdateListener(listener: (AndroidPhysicalSyncUpdateEvent) -> Unit): () -> Unit {
        updateListeners += listener
        return { updateListeners -= listener }
    }

    fun attachForeground(
        context: Context,
        owner: String,
        accountId: String,
        profileId: String,
        tokenProvider: DeviceTokenProvider?,
        store: ChatMessageStore,
        reason: String,
    ) {
        val scope = AndroidPhysicalSyncScope(accountId, profileId)
        if (!scope.isValid) return
        val appContext = context.applicationContext
        synchronized(stateLock) {
            activeOwner = owner
            activeScope = scope
            activeTokenProvider = tokenProvider
            activeStore = store
            activeAppContext = appContext
            registerNetworkCallbackLocked(appContext)
            val current = sseThread
            // A new stream starts only when the scope changed or the previous thread has died.
            // Attaching (A,P) twice keeps one thread; attaching (A,Q) afterwards stops it and
            // starts another.
            if (sseScope != scope || current == null || !current.isAlive) {
                stopSseLocked()
                sseScope = scope
                // stopSseLocked has already incremented the counter and ++ increments it again, so
                // the new thread's number differs from every earlier one.
                val generation = ++sseGeneration
                sseThread = Thread({
                    runSseLoop(appContext, scope, generation, tokenProvider, store)
                }, "oki-physical-sse-$generation").apply {
                    isDaemon = true
                    start()
                }
            }
        }
        // Runs outside the lock and even when the existing stream was kept.
        triggerSync(appContext, scope.accountId, scope.profileId, tokenProvider, store, reason)
    }

    fun detachForeground(owner: String? = null, reason: String = "detach") {
        synchronized(stateLock) {
            // A null owner detaches unconditionally. Unlike stopAll, this path leaves flightGate
            // untouched.
            if (owner != null && owner != activeOwner) return
            unregisterNetworkCallbackLocked()
            activeOwner = null
            activeScope = null
            activeTokenProvider = null
            activeStore = null
            stopSseLocked()
        }
    }

    fun stopAll(reason: String = "stop_all") {
        synchronized(stateLock) {
            unregisterNetworkCallbackLocked()
            activeOwner = null
            activeScope = null
            activeTokenProvider = null
            activeStore = null
            stopSseLocked()
            flightGate.reset()
        }
    }

    @Volatile
    private var networkWasLost = false
    private var connectivityCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Restarts the sync stream and triggers a pull when the network comes back after a loss,
     * even when the scope is unchanged.
     */
    private fun registerNetworkCallbackLocked(appContext: Context) {
        // Only one callback is registered, and later attaches reuse it.
        if (connectivityCallback != null) return
        runCatching {
            // The return leaves the method with connectivityCallback still null, so the next
            // attach tries again.
            val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            networkWasLost = false
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onLost(network: Network) { networkWasLost = true }
                override fun onUnavailable() { networkWasLost = true }
                // Acting only after onLost or onUnavailable means the onAvailable delivered at
                // registration for an already connected network is ignored, because the flag was
                // just reset.
                override fun onAvailable(network: Network) {
                    if (!networkWasLost) return
                    networkWasLost = false
                    // The snapshot is taken and the lock released, so the scope is compared again
                    // below in case an attach or detach ran in between.
                    val snapshot = synchronized(stateLock) {
                        activeScope?.let { Triple(it, activeTokenProvider, activeStore) }
                    } ?: return
                    val scope = snapshot.first
                    val tokenProvider = snapshot.second
                    val store = snapshot.third ?: return
                    synchronized(stateLock) {
                        // Unlike attachForeground, this restarts the stream even when the scope is
                        // unchanged and the thread is alive.
                        if (activeScope == scope) {
                            stopSseLocked()
                            sseScope = scope
                            val generation = ++sseGeneration
                            sseThread = Thread({
                                runSseLoop(appContext, scope, generation, tokenProvider, store)
                            }, "oki-physical-sse-$generation").apply { isDaemon = true; start() }
                        }
                    }
                    // If the scope changed in between, the stream is left alone but the pull is
                    // still queued, and executePull drops it through isScopeStillCurrent.
                    triggerSync(appContext, scope.accountId, scope.profileId, tokenProvider, store, "network_reconnected")
                }
            }
            manager.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                callback,
            )
            // Assigned only after registration succeeded; a throwing registration is swallowed and
            // leaves the field null.
            connectivityCallback = callback
        }
    }

    private fun unregisterNetworkCallbackLocked() {
        val callback = connectivityCallback ?: return
        connectivityCallback = null
        networkWasLost = false
        // Without an app context, the callback is forgotten locally without being unregistered.
        val appContext = activeAppContext ?: return
        runCatching {
            val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            manager?.unregisterNetworkCallback(callback)
        }
    }

    fun triggerSync(
        context: Context,
        accountId: String,
        profileId: String,
        tokenProvider: DeviceTokenProvider?,
        store: ChatMessageStore,
        reason: String,
    ) {
        val scope = AndroidPhysicalSyncScope(accountId, profileId)
        if (!scope.isValid) return
        val appContext = context.applicationContext
        synchronized(stateLock) {
            // The request is stored before the gate check, so a running worker reads it on its
            // next iteration. For example, three stream events during one pull leave only the
            // third reason to be read.
            latestTriggerRequest = PendingSyncRequest(appContext, scope, tokenProvider, store, reason)
        }
        if (!flightGate.tryBegin()) {
            return
        }
        syncExecutor.execute {
            while (true) {
                // The request is not cleared after reading, so a repeated iteration pulls with the
                // same request.
                val request = synchronized(stateLock) { latestTriggerRequest }
                if (request != null) {
                    executePull(request.appContext, request.scope, request.tokenProvider, request.store, request.reason)
                }
                // The worker keeps pulling while finish() returns true.
                if (!flightGate.finish()) break
            }
        }
    }

    /**
     * The generation is bumped first, so that when cancel ends a blocking read or interrupt ends a
     * backoff sleep, the old thread already sees a mismatch and exits.
     */
    private fun stopSseLocked() {
        sseGeneration += 1
        sseScope = null
        activeSseCall.getAndSet(null)?.cancel()
        sseThread?.interrupt()
        sseThread = null
    }

    /**
     * A different active scope makes the pull stale, but a null scope after a detach does not. The
     * stored binding, trimmed and uppercased, must equal scope.accountId; a missing or unreadable
     * binding passes.
     */
    private fun isScopeStillCurrent(context: Context, scope: AndroidPhysicalSyncScope): Boolean {
        synchronized(stateLock) {
            val active = activeScope
            if (active != null && active != scope) return false
        }
        val binding = runCatching { AndroidDeviceAuthPersistence(context).accountId()?.trim()?.uppercase() }.getOrNull()
        return binding == null || binding == scope.accountId
    }

    private fun executePull(
        context: Context,
        scope: AndroidPhysicalSyncScope,
        tokenProvider: DeviceTokenProvider?,
        store: ChatMessageStore,
        reason: String,
    ) {
        // The scope is checked before the pull, passed into the pull as a continuation check, and
        // checked again before notifying.
        if (!isScopeStillCurrent(context, scope)) return
        val result = AndroidPhysicalDataStore.pullCanonicalChatIntoStoreSync(
            context = context,
            accountId = scope.accountId,
            profileId = scope.profileId,
            store = store,
            tokenProvider = tokenProvider,
        ) { isScopeStillCurrent(context, scope) }
        // A null result sends no event. An importedCount of 0 with cursorAdvanced true still sends
        // an event whose importedCount is 0.
        if ((result?.importedCount ?: 0) > 0 || result?.cursorAdvanced == true) {
            if (!isScopeStillCurrent(context, scope)) return
            val event = AndroidPhysicalSyncUpdateEvent(
                accountId = scope.accountId,
                profileId = scope.profileId,
                importedCount = result?.importedCount ?: 0,
                reason = reason,
            )
            // Each listener's exception is swallowed separately, so one failing listener does not
            // stop the rest.
            mainHandler.post {
                updateListeners.forEach { listener -> runCatching { listener(event) } }
            }
        }
    }

    private fun runSseLoop(
        context: Context,
        scope: AndroidPhysicalSyncScope,
        generation: Long,
        tokenProvider: DeviceTokenProvider?,
        store: ChatMessageStore,
    ) {
        // If encoding throws, the raw value is used.
        val encodedProfile = runCatching { URLEncoder.encode(scope.profileId, "UTF-8") }.getOrDefault(scope.profileId)
        val encodedConversation = runCatching {
            URLEncoder.encode(scope.conversationId, "UTF-8")
        }.getOrDefault(scope.conversationId)
        // The stored account id is trimmed but not uppercased here, and scope.accountId is used
        // when it is absent.
        val userId = runCatching {
            AndroidDeviceAuthPersistence(context).accountId()?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull() ?: scope.accountId
        // Counts consecutive rounds without a successful handshake, and this count is fed to the
        // backoff.
        var failures = 0
        while (sseGeneration == generation && !Thread.currentThread().isInterrupted) {
            var token = AndroidPhysicalDataStore.resolveTokenForSync(context, tokenProvider, false)
            if (token.isNullOrBlank()) {
                // A blank token waits with a growing delay and then tries again.
                if (!sleepInterruptibly(AndroidPhysicalSseBackoff.delayMillis(failures++), generation)) break
                continue
            }
            var rejectedByBackend = false
            var sawSuccessfulHandshake = false
            // Bases are tried in order. A non-2xx response or an exception moves on to the next
            // base, and a handshake or a rejection stops the search.
            for (base in AndroidPhysicalDataStore.apiBasesForSync()) {
                if (sseGeneration != generation || Thread.currentThread().isInterrupted) return
                var attempt = 0
                // There are at most two attempts per base, and the second happens only after a 401
                // produced a different, fresh token.
                while (attempt < 2) {
                    attempt++
                    val resolvedToken = token ?: break
                    val request = Request.Builder()
                        .url("$base/v1/conversations/$encodedConversation/sync-stream?profileId=$encodedProfile")
                        .get()
                        .header("Accept", "text/event-stream")
                        .header("Cache-Control", "no-cache")
                        .header("x-oki-profile-id", scope.profileId)
                        .header("x-oki-user-id", userId)
                        .header("X-Request-ID", UUID.randomUUID().toString().lowercase())
                        .header("x-oki-device-token", resolvedToken)
                        .build()
                    val call = sseClient.newCall(request)
                    // The generation is checked under the same lock stopSseLocked takes, so either
                    // the call is published before a stop, which then cancels it, or the thread
                    // exits without executing it.
                    synchronized(stateLock) {
                        if (sseGeneration != generation) return
                        activeSseCall.set(call)
                    }
                    // Set only when a first 401 yielded a fresh token, so this base is tried once more.
                    var retryWithRefreshedToken = false
                    try {
                        call.execute().use { response ->
                            if (response.code == 401 && attempt == 1 && tokenProvider != null) {
                                val bodyText = runCatching { response.body.string() }.getOrDefault("")
                                val protocolCode = extractProtocolErrorCode(bodyText)
                                // These two codes go to the provider and are never retried, and
                                // they end the stream thread.
                                if (protocolCode == "DEVICE_BINDING_REVOKED" || protocolCode == "ACCOUNT_SESSION_REPLACED") {
                                    tokenProvider.handleAuthenticatedRejection(protocolCode)
                                } else {
                                    val refreshed = AndroidPhysicalDataStore.resolveTokenForSync(
                                        context = context,
                                        deviceTokenProvider = tokenProvider,
                                        forceRefresh = true,
                                        refreshTrigger = resolvedToken,
                                    )
                                    // A refresh that returns a blank token or the same token
                                    // counts as a rejection.
                                    if (!refreshed.isNullOrBlank() && refreshed != resolvedToken) {
                                        token = refreshed
                                        retryWithRefreshedToken = true
                                        return@use
                                    }
                                }
                                rejectedByBackend = true
                                return@use
                            }
                            // A 401 on the second attempt or without a provider, and any 403,
                            // stops the stream thread entirely.
                            if (response.code == 401 || response.code == 403) {
                                rejectedByBackend = true
                                return@use
                            }
                            if (!response.isSuccessful) return@use
                            // The backoff counter is reset here, so the reconnect after a stream
                            // ends waits delayMillis(0).
                            failures = 0
                            sawSuccessfulHandshake = true
                            val source = response.body.charStream().buffered()
                            val parser = AndroidPhysicalSseLineParser()
                            while (sseGeneration == generation && !Thread.currentThread().isInterrupted) {
                                // End of stream leaves the block; because a handshake happened, no
                                // further bases are tried, and the outer loop backs off and
                                // reconnects.
                                val line = source.readLine() ?: break
                                val event = parser.feed(line) ?: continue
                                // Bindings are refreshed first, and the same event may then also
                                // trigger a pull.
                                if (event.isBindingRevoked) {
                                    AndroidPhysicalDataStore.syncBindingsFromBackend(context)
                                }
                                // An event without a profile id applies to every profile.
                                if (event.shouldTriggerSync &&
                                    (event.profileId == null || event.profileId == scope.profileId)
                                ) {
                                    triggerSync(
                                        context = context,
                                        accountId = scope.accountId,
                                        profileId = scope.profileId,
                                        tokenProvider = tokenProvider,
                                        store = store,
                                        reason = "sse:${event.kind}",
                                    )
                                }
                            }
                        }
                    } catch (_: InterruptedIOException) {
                        // InterruptedIOException covers cancelled reads and read timeouts; only a
                        // changed generation exits, and otherwise the attempt counts as failed.
                        if (sseGeneration != generation) return
                    } catch (_: Throwable) {
                    } finally {
                        // compareAndSet avoids clearing a call that has already replaced this one.
                        activeSseCall.compareAndSet(call, null)
                    }
                    if (!retryWithRefreshedToken) break
                }
                if (rejectedByBackend || sawSuccessfulHandshake) break
            }
            // After a rejection this thread ends, and only a later attach or network reconnect
            // starts another.
            if (rejectedByBackend) break
            if (sseGeneration != generation || Thread.currentThread().isInterrupted) break
            // Back off before reconnecting; a stream that connected has reset the counter.
            if (!sleepInterruptibly(AndroidPhysicalSseBackoff.delayMillis(failures++), generation)) break
        }
    }
    /**
     * Returns error.code from a JSON body, or null for a non-JSON body or a missing or empty code.
     */
    private fun extractProtocolErrorCode(bodyText: String): String? {
        return runCatching {
            JSONObject(bodyText).optJSONObject("error")?.optString("code")?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /**
     * Returns false when the generation changed before or during the sleep, or when the sleep was
     * interrupted, and the caller then stops the loop.
     */
    private fun sleepInterruptibly(delayMs: Long, generation: Long): Boolean {
        if (sseGeneration != generation) return false
        return try {
            Thread.sleep(delayMs)
            sseGeneration == generation
        } catch (_: InterruptedException) {
            false
        }
    }

    /**
     * Snapshot of one trigger's arguments, replayed by the worker loop.
     */
    private data class PendingSyncRequest(
        val appContext: Context,
        val scope: AndroidPhysicalSyncScope,
        val tokenProvider: DeviceTokenProvider?,
        val store: ChatMessageStore,
        val reason: String,
    )
}
