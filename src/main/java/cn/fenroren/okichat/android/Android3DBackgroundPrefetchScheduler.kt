/*
 * Runs background preparation of 3D role assets on one daemon worker thread. Callers supply ranked
 * role ids, and each pass prewarms the renderer for the top installed role, fetches the asset
 * registry, then downloads missing or outdated roles one batch at a time until none are left.
 * Foreground loading, an active voice call, lost network or low disk stops or skips work. The
 * pause paths set needsFollowUpPass so that the submitted task's finally block schedules another
 * pass. All schedule state is guarded by lock, which is also the monitor that awaitIdle waits on
 * and that pass completion notifies.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.StatFs
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

class Android3DBackgroundPrefetchScheduler(
    context: Context,
    private val cacheRoot: File = Android3DAssetCacheRoot.resolve(context),
    private val registryRepository: AndroidAssetRegistryRepository = AndroidAssetRegistryRepository()
) {
    /**
     * Holding the application context rather than the caller's context keeps the long-lived shared
     * instance from retaining a short-lived component.
     */
    private val appContext = context.applicationContext
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val resourceStore = AndroidAssetResourceStore(
        cacheRoot = cacheRoot,
    )
    private val installer = AndroidAssetArchiveInstaller(cacheRoot)
    private val activeStore = AndroidActiveRoleResourceStore(cacheRoot)
    /**
     * With a single thread, at most one prefetch pass executes at a time, and a rerun submitted
     * from a finished pass queues behind it.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "oki-3d-prefetch").apply { isDaemon = true }
    }
    private val lock = Object()
    private val started = AtomicBoolean(false)
    @Volatile
    private var networkSatisfied = evaluateNetworkAvailable()
    /**
     * Each outstanding foreground activity holds one token, so overlapping activities keep
     * prefetch paused until the last one ends.
     */
    private val foregroundTokens = linkedSetOf<String>()
    @Volatile
    private var foregroundLoading = false
    @Volatile
    private var voiceCallActive = false
    /**
     * A null or done task is what scheduleIfEligible treats as "no pass running".
     */
    private var currentTask: Future<*>? = null
    /**
     * Set when a pass is cut short or the schedule changes mid-pass, and read in the task's
     * finally block to decide whether to run again at once.
     */
    private var needsFollowUpPass = false
    private var rankedRoleIds: List<String> = emptyList()
    private var activeRoleId: String? = null

    /**
     * Every event re-evaluates the default network from scratch and ignores the callback
     * arguments.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            refreshNetworkAndSchedule()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            refreshNetworkAndSchedule()
        }

        override fun onLost(network: Network) {
            refreshNetworkAndSchedule()
        }
    }

    fun startIfNeeded() {
        // compareAndSet makes registration happen once per start, and a registration failure is
        // swallowed, leaving networkSatisfied at its last value.
        if (!started.compareAndSet(false, true)) return
        runCatching {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        }
    }

    fun stop() {
        // Unregisters only if started, so repeated stop calls are harmless. The cancellation and
        // notifyAll still always run, waking any awaitIdle caller.
        if (started.compareAndSet(true, false)) {
            runCatching { connectivityManager?.unregisterNetworkCallback(networkCallback) }
        }
        synchronized(lock) {
            resourceStore.cancelActiveDownloads()
            currentTask?.cancel(true)
            currentTask = null
            needsFollowUpPass = false
            lock.notifyAll()
        }
    }

    /** Blocks until the current prefetch work settles or the timeout is reached. */
    fun awaitIdle(timeoutMillis: Long = 10L * 60L * 1000L) {
        // The loop breaks once waitMillis reaches zero, so lock.wait is never called with 0, which
        // would wait with no timeout.
        val deadline = System.currentTimeMillis() + timeoutMillis.coerceAtLeast(1L)
        // A pass is started first if eligible, so the caller waits for pending work rather than
        // returning at once.
        scheduleIfEligible()
        synchronized(lock) {
            // The running task is re-checked on every wake, because scheduleIfEligible also
            // notifies when it declines to run.
            while (currentTask != null && !currentTask!!.isDone) {
                val waitMillis = deadline - System.currentTimeMillis()
                if (waitMillis <= 0L) break
                try {
                    lock.wait(waitMillis)
                } catch (_: InterruptedException) {
                    // The interrupt flag is restored so the caller can still observe it.
                    Thread.currentThread().interrupt()
                    break
                }
            }
        }
    }

    fun cancelAllAndReset() {
        synchronized(lock) {
            // An empty ranking makes scheduleIfEligible refuse to run until updateSchedule
            // supplies roles again.
            rankedRoleIds = emptyList()
            activeRoleId = null
        }
        stop()
    }

    fun updateSchedule(roleIds: List<String>, currentRoleId: String?) {
        startIfNeeded()
        val shouldRun: Boolean
        synchronized(lock) {
            // The current role comes first, then the caller's trimmed non-empty ids, then every
            // catalog role, and distinct keeps first occurrences. For example, current " b ", ids
            // ["a","b",""] and catalog [a,c] give [b,a,c].
            val head = mutableListOf<String>()
            currentRoleId?.trim()?.takeIf { it.isNotEmpty() }?.let { head.add(it) }
            for (id in roleIds) {
                val trimmed = id.trim()
                if (trimmed.isNotEmpty()) head.add(trimmed)
            }
            for (role in AndroidRoleCatalog.roles) {
                head.add(role.roleId)
            }
            rankedRoleIds = head.distinct()
            activeRoleId = currentRoleId?.trim()?.takeIf { it.isNotEmpty() }
            // If a pass is running, it is not disturbed. It re-reads rankedRoleIds each batch, and
            // the follow-up flag makes it run again on completion.
            shouldRun = currentTask?.isDone != false
            if (!shouldRun && currentTask?.isDone == false) {
                needsFollowUpPass = true
            }
        }
        if (shouldRun) scheduleIfEligible()
    }

    fun setVoiceCallActive(active: Boolean) {
        synchronized(lock) {
            voiceCallActive = active
            // Starting a call cancels downloads and the pass at once. Ending one only asks
            // scheduleIfEligible, which still refuses while foreground loading or offline.
            if (active) {
                needsFollowUpPass = true
                resourceStore.cancelActiveDownloads()
                currentTask?.cancel(true)
                currentTask = null
            }
        }
        if (!active) {
            scheduleIfEligible()
        }
    }

    fun beginForegroundActivity(reason: String = "foreground"): String {
        // The random UUID makes each token distinct even for the same reason, and the caller must
        // hand it back to endForegroundActivity.
        val token = "$reason-${UUID.randomUUID()}"
        synchronized(lock) {
            foregroundTokens += token
            foregroundLoading = true
            needsFollowUpPass = true
            resourceStore.cancelActiveDownloads()
            currentTask?.cancel(true)
            currentTask = null
        }
        return token
    }

    fun endForegroundActivity(token: String?) {
        if (token == null) return
        val shouldResume: Boolean
        synchronized(lock) {
            // Removing an unknown token is a no-op, and prefetch resumes only when no tokens
            // remain.
            foregroundTokens.remove(token)
            foregroundLoading = foregroundTokens.isNotEmpty()
            shouldResume = !foregroundLoading
        }
        if (shouldResume) {
            scheduleIfEligible()
        }
    }

    fun setForegroundRoleLoading(loading: Boolean) {
        val shouldResume: Boolean
        synchronized(lock) {
            if (loading) {
                // The boolean API maps onto one fixed token, so several true calls count once and
                // a single false clears it. Tokens from beginForegroundActivity still keep loading
                // true.
                foregroundTokens += LEGACY_FOREGROUND_TOKEN
            } else {
                foregroundTokens.remove(LEGACY_FOREGROUND_TOKEN)
            }
            foregroundLoading = foregroundTokens.isNotEmpty()
            if (foregroundLoading) {
                needsFollowUpPass = true
                resourceStore.cancelActiveDownloads()
                currentTask?.cancel(true)
                currentTask = null
            }
            shouldResume = !foregroundLoading
        }
        // A true call never resumes, and a false call resumes only when no other foreground token
        // is held.
        if (!loading && shouldResume) {
            scheduleIfEligible()
        }
    }

    private fun refreshNetworkAndSchedule() {
        networkSatisfied = evaluateNetworkAvailable()
        // Losing the network only records the flag. A running pass sees it at its next batch and
        // returns without requesting a follow-up.
        if (networkSatisfied) {
            scheduleIfEligible()
        }
    }

    private fun evaluateNetworkAvailable(): Boolean {
        // Without a ConnectivityManager, the network is treated as available.
        val manager = connectivityManager ?: return true
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Any failure yields 0, which fails the free-space check and ends the pass.
     */
    private fun availableDiskBytes(): Long =
        runCatching {
            if (!cacheRoot.exists()) { cacheRoot.mkdirs() }
            StatFs(cacheRoot.path).availableBytes
        }.getOrDefault(0L)

    private fun scheduleIfEligible() {
        synchronized(lock) {
            val task = currentTask
            // A running pass is left alone, and later state is picked up through needsFollowUpPass
            // instead.
            if (task != null && !task.isDone) return
            if (!networkSatisfied || foregroundLoading || voiceCallActive || rankedRoleIds.isEmpty()) {
                // Notifying here lets awaitIdle waiters recheck and return when nothing is
                // running.
                lock.notifyAll()
                return
            }
            // Only changes arriving after this submission trigger a rerun.
            needsFollowUpPass = false
            // A snapshot is taken because rankedRoleIds may be replaced while the pass runs.
            val roleIds = rankedRoleIds.toList()
            val protectedRoleIds = buildSet {
                addAll(roleIds)
                activeRoleId?.takeIf { it.isNotBlank() }?.let(::add)
            }
            // The lambda can read submitted safely because its finally block must take lock, which
            // this method holds until submitted is assigned and stored in currentTask.
            var submitted: Future<*>? = null
            submitted = executor.submit {
                try {
                    runPrefetchPass(roleIds, protectedRoleIds)
                } finally {
                    // This finally block also runs when the pass is cancelled or throws.
                    // currentTask is cleared under the lock, only while it still refers to this
                    // pass. Waiters are woken only when no rerun is pending, and the rerun is
                    // scheduled outside the lock.
                    val followUp = synchronized(lock) {
                        // If stop or a pause already cleared currentTask, or a newer pass replaced
                        // it, that newer state is kept.
                        if (currentTask === submitted) {
                            currentTask = null
                        }
                        val rerun = needsFollowUpPass
                        if (!rerun) {
                            lock.notifyAll()
                        }
                        rerun
                    }
                    if (followUp) {
                        // Runs on the worker thread. Since currentTask is now cleared or foreign,
                        // this submits a fresh pass that queues behind this one.
                        scheduleIfEligible()
                    }
                }
            }
            currentTask = submitted
        }
    }

    private fun runPrefetchPass(
        roleIds: List<String>,
        protectedRoleIds: Set<String>,
    ) {
        // Installed roles among the top MAX_PREWARM_ROLES (1) are warmed before any network work,
        // and uninstalled ones are skipped.
        for (roleId in roleIds.take(MAX_PREWARM_ROLES)) {
            if (Thread.currentThread().isInterrupted) return
            val components = activeStore.load(roleId) ?: continue
            prewarmRendererSession(appContext, components.model.modelFile, components.face.root)
        }
        if (availableDiskBytes() < MIN_FREE_DISK_BYTES) return
        // Blocks until the registry callback fires, and a failed fetch ends the pass.
        val registry = awaitRegistry() ?: return
        // A role is attempted at most once per pass, even if its download fails, so one bad role
        // cannot loop forever.
        val completed = HashSet<String>()
        while (!Thread.currentThread().isInterrupted) {
            if (!networkSatisfied) return
            // The follow-up flag ensures the pass resumes after the pause ends.
            if (foregroundLoading || voiceCallActive) {
                synchronized(lock) {
                    needsFollowUpPass = true
                }
                return
            }
            if (availableDiskBytes() < MIN_FREE_DISK_BYTES) return
            // The ranking is re-read each batch, so an updateSchedule call mid-pass reorders the
            // remaining work.
            val currentRanked = synchronized(lock) { rankedRoleIds.toList() }
            // Candidates are the current ranking, then all registry roles in sorted order.
            val candidates = buildList {
                addAll(currentRanked)
                registry.roles.keys.sorted().forEach(::add)
            }.distinct()
            val batch = buildList(MAX_CONCURRENT_DOWNLOADS) {
                for ((index, roleId) in candidates.withIndex()) {
                    val current = activeStore.load(roleId)
                    val needsPrepare = current == null ||
                        AndroidHomeResourceUpdateContract.updateAvailable(current, roleId, registry)
                    if (!needsPrepare && current != null) continue
                    if (registry.roles[roleId] == null || !completed.add(roleId)) continue
                    // index is the position in candidates and later decides prewarming, so only a
                    // role ranked first is warmed after install.
                    add(index to roleId)
                    if (size >= MAX_CONCURRENT_DOWNLOADS) break
                }
            }
            // An empty batch means nothing is missing or outdated, so the loop ends and prewarming
            // runs.
            if (batch.isEmpty()) break
            val protectionSet = buildSet {
                addAll(protectedRoleIds)
                addAll(candidates)
            }
            // Every skip path counts down too, so await returns once each batch entry is resolved.
            val latch = CountDownLatch(batch.size)
            for ((index, roleId) in batch) {
                val role = registry.roles[roleId]
                if (role == null) {
                    latch.countDown()
                    continue
                }
                val faceRecord = registry.faceAssetSets[role.faceAssetSetId]
                // For example, a 300 MB face plus a 200 MB model gives 500 MB. With 1.8 GB in use
                // this exceeds the 2 GiB cap, so eviction targets a budget of 2 GiB minus 500 MB.
                val roleBytes = (faceRecord?.component?.sizeBytes ?: 0L) +
                    role.model.component.sizeBytes
                val needsEvict = synchronized(lock) {
                    if (installer.diskUsageBytes() + roleBytes <= MAX_CACHE_BYTES) return@synchronized false
                    val budget = (MAX_CACHE_BYTES - roleBytes).coerceAtLeast(0L)
                    installer.evictLRUIfNeeded(budget, protectionSet)
                    // If usage still exceeds the cap after eviction, the role is skipped rather
                    // than overfilling the cache.
                    installer.diskUsageBytes() + roleBytes > MAX_CACHE_BYTES
                }
                if (needsEvict) {
                    latch.countDown()
                    continue
                }
                resourceStore.prepareRole(roleId, registry) { outcome ->
                    try {
                        if (outcome is AndroidPreparedRoleOutcome.Success) {
                            activeStore.commit(outcome.components)
                            // With MAX_PREWARM_ROLES at 1, only the first candidate is prewarmed
                            // after a successful install.
                            if (index < MAX_PREWARM_ROLES) {
                                prewarmRendererSession(
                                    appContext,
                                    outcome.components.model.modelFile,
                                    outcome.components.face.root,
                                )
                            }
                        }
                    } finally {
                        latch.countDown()
                    }
                }
            }
            latch.await()
            // Trims the cache back under the cap after the batch, keeping protectionSet roles.
            installer.evictLRUIfNeeded(MAX_CACHE_BYTES, protectionSet)
            // A 1.2 s pause between batches. An interrupt during the sleep restores the flag and
            // ends the pass.
            if (!foregroundLoading && !voiceCallActive && !Thread.currentThread().isInterrupted) {
                try {
                    Thread.sleep(BACKGROUND_CHUNK_PACING_MS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return
                }
            }
        }
        // Nothing left to download: warm up the renderer for the top-ranked roles.
        val prewarmRoleIds = synchronized(lock) { rankedRoleIds.take(MAX_PREWARM_ROLES) }
        for (roleId in prewarmRoleIds) {
            if (Thread.currentThread().isInterrupted) return
            val components = activeStore.load(roleId) ?: continue
            prewarmRendererSession(appContext, components.model.modelFile, components.face.root)
        }
    }

    private fun awaitRegistry(): AndroidAssetRegistry? {
        val latch = CountDownLatch(1)
        var registry: AndroidAssetRegistry? = null
        // The callback may run on another thread, and the latch both blocks the worker and
        // publishes registry to it. An interrupt from cancellation makes await throw, which ends
        // the pass.
        registryRepository.fetch { outcome ->
            if (outcome is AndroidAssetRegistryOutcome.Success) {
                registry = outcome.registry
            }
            latch.countDown()
        }
        latch.await()
        return registry
    }

    companion object {
        private const val MAX_CONCURRENT_DOWNLOADS = 1
        private const val BACKGROUND_CHUNK_PACING_MS = 1_200L
        private const val MAX_PREWARM_ROLES = 1
        private const val LEGACY_FOREGROUND_TOKEN = "legacy-foreground-loading"
        /**
         * 500 MiB of free space is required before and between batches.
         */
        const val MIN_FREE_DISK_BYTES = 500L * 1024 * 1024
        /**
         * 2 GiB cap on cache usage.
         */
        const val MAX_CACHE_BYTES = 2L * 1024 * 1024 * 1024

        @Volatile
        private var instance: Android3DBackgroundPrefetchScheduler? = null

        /**
         * Double-checked locking, where only the first caller's context builds the instance and
         * later contexts are ignored.
         */
        fun shared(context: Context): Android3DBackgroundPrefetchScheduler =
            instance ?: synchronized(this) {
                instance ?: Android3DBackgroundPrefetchScheduler(context).also { instance = it }
            }
    }
}
