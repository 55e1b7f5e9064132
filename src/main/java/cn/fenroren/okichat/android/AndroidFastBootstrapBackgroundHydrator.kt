/*
 * Hydrates a freshly bootstrapped account in the background. resumeIfNeeded reads the published
 * store's pending secondary profiles, pending histories and pending reminder flag. If nothing is
 * pending it only schedules 3D prefetch; otherwise it queues a drain on a single-threaded
 * executor. The drain fetches the active profile's history and secondary snapshots in parallel on
 * a five-thread pool, then fetches the remaining histories one at a time, reschedules reminders
 * and finally schedules prefetch. A generation counter shared with cancelAll lets each stage stop
 * after a cancel, and callback-based network calls are made blocking with latches.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Build
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

internal object AndroidFastBootstrapBackgroundHydrator {
    /**
     * Accounts with a drain queued or running; when add returns false in resumeIfNeeded, a second
     * drain for that account is not submitted.
     */
    private val inFlightAccounts = ConcurrentHashMap.newKeySet<String>()
    /**
     * Drain futures keyed by account, so cancelAll can interrupt them.
     */
    private val activeFutures = ConcurrentHashMap<String, Future<*>>()
    /**
     * Each drain captures this value when it is submitted. A later cancelAll bumps it, so every
     * checkpoint comparing against the captured value ends the drain even when no interrupt flag
     * is visible.
     */
    private val cancelGeneration = AtomicInteger(0)
    /**
     * With one thread, drains for different accounts run one after another and never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "oki-fast-bootstrap-hydrator").apply { isDaemon = true }
    }
    /**
     * Five threads fit one chunk of four secondary snapshot fetches plus the single active-history
     * fetch, so all of them can run at once.
     */
    private val stage1Pool = Executors.newFixedThreadPool(5) { r ->
        Thread(r, "oki-hydration-stage1").apply { isDaemon = true }
    }

    /**
     * Bumping the generation first makes any running drain fail its next check. Clearing both maps
     * lets resumeIfNeeded start a fresh drain for the same account at once, while the old drain's
     * finally block leaves the new entries alone.
     */
    fun cancelAll() {
        cancelGeneration.incrementAndGet()
        for (future in activeFutures.values) {
            runCatching { future.cancel(true) }
        }
        activeFutures.clear()
        inFlightAccounts.clear()
    }

    /**
     * Does nothing for an id that normalizeAccountId rejects or for an account the store cannot
     * load. With nothing pending, prefetch is scheduled synchronously on the caller's thread.
     */
    fun resumeIfNeeded(
        context: Context,
        accountId: String,
        authRepository: DeviceAuthRepository,
        publishedStore: AndroidPublishedAccountStore,
        rankedRoleIdsOverride: List<String>? = null,
        apiBase: HttpUrl = "https://api.service.example/v1/".toHttpUrl(),
    ) {
        val account = normalizeAccountId(accountId) ?: return
        // Queued work outlives the caller, so the application context is captured when one exists.
        val appContext = context.applicationContext ?: context
        val pendingSecondary = publishedStore.pendingSecondaryProfileIds(account)
        val pendingHistory = publishedStore.pendingHistoryProfileIds(account)
        val pendingReminder = publishedStore.pendingReminderRegistration(account)
        val storedAccount = publishedStore.load(account) ?: return
        if (pendingSecondary.isEmpty() && pendingHistory.isEmpty() && !pendingReminder) {
            schedulePrefetch(appContext, account, storedAccount, rankedRoleIdsOverride)
            return
        }
        if (!inFlightAccounts.add(account)) return
        // Read before submitting, so a cancelAll between here and the task's start makes the task
        // return without draining.
        val gen = cancelGeneration.get()
        val future = executor.submit {
            try {
                if (cancelGeneration.get() != gen || Thread.currentThread().isInterrupted) {
                    return@submit
                }
                drain(
                    context = appContext,
                    accountId = account,
                    authRepository = authRepository,
                    publishedStore = publishedStore,
                    rankedRoleIdsOverride = rankedRoleIdsOverride,
                    apiBase = apiBase,
                    expectedGeneration = gen,
                )
            } finally {
                // After a cancelAll these entries may belong to a newer drain for the same account.
                if (cancelGeneration.get() == gen) {
                    activeFutures.remove(account)
                    inFlightAccounts.remove(account)
                }
            }
        }
        activeFutures[account] = future
    }

    /**
     * Every early return leaves unfinished ids pending in the store, so a later resumeIfNeeded
     * picks them up again. The foreground token spans stages 1 and 2 and is ended in finally on
     * every path. Stage 3 runs only after that.
     */
    private fun drain(
        context: Context,
        accountId: String,
        authRepository: DeviceAuthRepository,
        publishedStore: AndroidPublishedAccountStore,
        rankedRoleIdsOverride: List<String>?,
        apiBase: HttpUrl,
        expectedGeneration: Int,
    ) {
        val httpExecutor = AuthenticatedHttpExecutor(authRepository)
        val historyRepo = AndroidCanonicalHistoryRepository(httpExecutor, apiBase)
        val deviceName = Build.MODEL
        val prefetch = Android3DBackgroundPrefetchScheduler.shared(context)
        val token = prefetch.beginForegroundActivity("hydration-stage1:$accountId")
        try {
            if (cancelGeneration.get() != expectedGeneration || Thread.currentThread().isInterrupted) {
                return
            }

            // Re-read latest account state.
            val latest = publishedStore.load(accountId) ?: return

            // Resolve currently active profile to prioritize its history.
            val selectedProfileStore = runCatching {
                // If building the store throws, runCatching yields null and the active profile
                // falls back to the primary profile id.
                AndroidActiveProfileStore(
                    AndroidEncryptedFileStore(
                        context,
                        "cn.fenroren.okichat.android.active-profile.aes-v1",
                        "okichat_active_profiles_v1",
                    ),
                )
            }.getOrNull()
            val profileIds = latest.snapshotBundle.profileSnapshots.map { it.profileId }.toSet()
            val activeProfileId = selectedProfileStore?.resolve(accountId, profileIds, latest.primaryProfileId)
                ?: latest.primaryProfileId

            // Stage 1: fetch pending secondary profile snapshots (bounded parallelism).
            val activeForHistory = latest.snapshotBundle.profileSnapshots.firstOrNull {
                it.profileId == activeProfileId
            }
            // The active history is fetched early only if it is still pending and its snapshot
            // exists in the bundle.
            val activeHistoryPending =
                publishedStore.pendingHistoryProfileIds(accountId).contains(activeProfileId) &&
                    activeForHistory != null
            val activeHistoryFuture = if (activeHistoryPending && activeForHistory != null) {
                // Submitted before the secondary loop so it runs alongside the snapshot fetches.
                stage1Pool.submit(
                    Callable {
                        fetchHistoryBlocking(
                            historyRepo = historyRepo,
                            snapshot = activeForHistory,
                            deviceName = deviceName,
                        )
                    },
                )
            } else {
                null
            }

            val pendingSecondaryIds = publishedStore.pendingSecondaryProfileIds(accountId)
            // Chunks of four: ten pending ids give chunks of 4, 4 and 2. Every future of a chunk
            // is awaited before the next chunk starts.
            for (chunk in pendingSecondaryIds.chunked(4)) {
                if (cancelGeneration.get() != expectedGeneration || Thread.currentThread().isInterrupted) {
                    return
                }
                val futures = chunk.map { profileId ->
                    profileId to stage1Pool.submit(
                        Callable {
                            fetchSingleSnapshotBlocking(
                                httpExecutor = httpExecutor,
                                apiBase = apiBase,
                                profileId = profileId,
                                deviceName = deviceName,
                            )
                        },
                    )
                }
                for ((profileId, future) in futures) {
                    if (cancelGeneration.get() != expectedGeneration || Thread.currentThread().isInterrupted) {
                        return
                    }
                    // Any exception from get becomes RetryableFailure, including task failure,
                    // cancellation or interruption. Catching InterruptedException clears the
                    // interrupt flag, so the generation comparison is what ends the loop after
                    // cancelAll.
                    val fetchResult = runCatching { future.get() }.getOrDefault(SingleSnapshotFetch.RetryableFailure)
                    when (fetchResult) {
                        is SingleSnapshotFetch.Found -> {
                            val snapshot = fetchResult.snapshot
                            // A snapshot that is not active, or that belongs to another profile,
                            // is marked hydrated without being merged, so it is not fetched again.
                            if (snapshot.lifecycle == "active" && snapshot.profileId == profileId) {
                                publishedStore.mergeSecondaryProfile(accountId, snapshot)
                                AndroidFastBootstrapHydrationEvents.notifyUpdated(accountId)
                            } else {
                                publishedStore.markSecondaryProfileHydrated(accountId, profileId)
                            }
                        }
                        // On a 404, both the secondary and history work for the profile are marked
                        // done, so stage 2 skips it.
                        SingleSnapshotFetch.NotFound -> {
                            publishedStore.markSecondaryProfileHydrated(accountId, profileId)
                            publishedStore.markHistoryHydrated(accountId, profileId)
                            AndroidFastBootstrapHydrationEvents.notifyUpdated(accountId)
                        }
                        SingleSnapshotFetch.RetryableFailure -> {
                            // keep pending for next retry
                        }
                    }
                }
            }
            if (cancelGeneration.get() != expectedGeneration || Thread.currentThread().isInterrupted) {
                return
            }

            // If the fetch failed or returned null, the active history stays pending and stage 2
            // retries it, because it is still in pendingHistoryProfileIds.
            val activeStage = runCatching { activeHistoryFuture?.get() }.getOrNull()
            if (activeStage != null && activeForHistory != null) {
                if (cancelGeneration.get() != expectedGeneration || Thread.currentThread().isInterrupted) {
                    return
                }
                // The profile is marked hydrated only after both the published store and the
                // encrypted chat store have been merged.
                publishedStore.mergeConversationHistory(accountId, activeStage)
                mergeIntoEncryptedChatStore(
                    context = context,
                    accountId = accountId,
                    profileId = activeForHistory.profileId,
                    canonical = publishedStore.canonicalMessages(activeStage.messages),
                )
                publishedStore.markHistoryHydrated(accountId, activeForHistory.profileId)
                AndroidFastBootstrapHydrationEvents.notifyUpdated(accountId)
            }

            // Stage 2: fetch remaining pending history profiles sequentially.
            for (profileId in publishedStore.pendingHistoryProfileIds(accountId)) {
                if (cancelGeneration.get() != expectedGeneration || Thread.currentThread().isInterrupted) {
                    return
                }
                // The account is reloaded on each pass. A profile whose snapshot has disappeared
                // is skipped and stays pending.
                val refreshed = publishedStore.load(accountId) ?: return
                val snapshot = refreshed.snapshotBundle.profileSnapshots.find { it.profileId == profileId }
                    ?: continue
                val stageResult = fetchHistoryBlocking(
                    historyRepo = historyRepo,
                    snapshot = snapshot,
                    deviceName = deviceName,
                )
                // Null means the history load did not succeed or returned no conversation; the
                // profile stays pending.
                if (stageResult == null) {
                    continue
                }
                publishedStore.mergeConversationHistory(accountId, stageResult)
                mergeIntoEncryptedChatStore(
                    context = context,
                    accountId = accountId,
                    profileId = profileId,
                    canonical = publishedStore.canonicalMessages(stageResult.messages),
                )
                publishedStore.markHistoryHydrated(accountId, profileId)
                AndroidFastBootstrapHydrationEvents.notifyUpdated(accountId)
            }

            // Failures from rescheduling are swallowed, and the pending reminder flag is cleared
            // either way.
            runCatching {
                AndroidNotebookReminderScheduler(context).rescheduleAll()
            }
            publishedStore.setPendingReminderRegistration(accountId, false)
        } finally {
            prefetch.endForegroundActivity(token)
        }

        // Checked again because the finally block ran between stage 2 and stage 3.
        if (cancelGeneration.get() != expectedGeneration || Thread.currentThread().isInterrupted) {
            return
        }

        // Stage 3: run 3D prefetch only after stage 1/2.
        publishedStore.load(accountId)?.let { refreshed ->
            schedulePrefetch(context, accountId, refreshed, rankedRoleIdsOverride)
            // Keeps the single drain thread busy until awaitIdle returns, so a queued drain for
            // another account starts only after that.
            prefetch.awaitIdle()
        }
    }

    /**
     * A non-empty override ranks the roles; otherwise the bundle's role ids are used in snapshot
     * order, and an empty override also falls back to them. The current role is the active
     * profile's role, or the first ranked role when no snapshot matches. Nothing is scheduled for
     * an empty ranking.
     */
    private fun schedulePrefetch(
        context: Context,
        accountId: String,
        storedAccount: cn.fenroren.okichat.android.AndroidPublishedAccount,
        rankedRoleIdsOverride: List<String>?,
    ) {
        val selectedProfileStore = runCatching {
            AndroidActiveProfileStore(
                AndroidEncryptedFileStore(
                    context,
                    "cn.fenroren.okichat.android.active-profile.aes-v1",
                    "okichat_active_profiles_v1",
                ),
            )
        }.getOrNull()
        val profileIds = storedAccount.snapshotBundle.profileSnapshots.map { it.profileId }.toSet()
        val activeProfileId = selectedProfileStore?.resolve(
            accountId,
            profileIds,
            storedAccount.primaryProfileId,
        ) ?: storedAccount.primaryProfileId
        val activeRoleId = storedAccount.snapshotBundle.profileSnapshots
            .firstOrNull { it.profileId == activeProfileId }?.roleId
        val rankedRoleIds = rankedRoleIdsOverride?.takeIf { it.isNotEmpty() }
            ?: storedAccount.snapshotBundle.profileSnapshots.map { snapshot -> snapshot.roleId }
        if (rankedRoleIds.isNotEmpty()) {
            Android3DBackgroundPrefetchScheduler.shared(context).updateSchedule(
                roleIds = rankedRoleIds,
                currentRoleId = activeRoleId ?: rankedRoleIds.first(),
            )
        }
    }

    /**
     * NotFound stands for a 404. RetryableFailure covers every other failure and leaves the
     * profile pending.
     */
    private sealed interface SingleSnapshotFetch {
        data class Found(val snapshot: AndroidRestoreProfileSnapshot) : SingleSnapshotFetch
        object NotFound : SingleSnapshotFetch
        object RetryableFailure : SingleSnapshotFetch
    }

    /**
     * Canonical messages come first, followed by existing messages whose ids are not in the
     * canonical list, so the canonical copy wins on an id clash. For example, existing [a, b, c]
     * and canonical [b', d] give [b', d, a, c]. An empty canonical list changes nothing.
     */
    private fun mergeIntoEncryptedChatStore(
        context: Context,
        accountId: String,
        profileId: String,
        canonical: List<AndroidChatMessage>,
    ) {
        if (canonical.isEmpty()) return
        val chatStore = AndroidEncryptedChatStore(context, accountId, profileId)
        val existing = chatStore.load()
        if (existing.isEmpty()) {
            chatStore.save(canonical)
            return
        }
        val canonicalIds = canonical.map { it.id }.toSet()
        val remainder = existing.filterNot { it.id in canonicalIds }
        chatStore.save(canonical + remainder)
    }

    /**
     * Blocks the calling thread until onComplete counts down the latch. Only a Success sets the
     * result, taking its first conversation; the latch makes the callback's write visible after
     * await.
     */
    private fun fetchHistoryBlocking(
        historyRepo: AndroidCanonicalHistoryRepository,
        snapshot: AndroidRestoreProfileSnapshot,
        deviceName: String,
    ): AndroidCanonicalConversationStage? {
        val latch = CountDownLatch(1)
        var result: AndroidCanonicalConversationStage? = null
        historyRepo.loadAll(
            snapshots = listOf(snapshot),
            deviceName = deviceName,
            onComplete = { outcome ->
                if (outcome is AndroidCanonicalHistoryOutcome.Success) {
                    result = outcome.conversations.firstOrNull()
                }
                latch.countDown()
            },
        )
        latch.await()
        return result
    }

    private fun fetchSingleSnapshotBlocking(
        httpExecutor: AuthenticatedHttpServing,
        apiBase: HttpUrl,
        profileId: String,
        deviceName: String,
    ): SingleSnapshotFetch {
        // With base ".../v1/" and id p1, this builds ".../v1/oki-profiles/p1/restore-snapshot".
        // The id is encoded as a single path segment.
        val url = apiBase.newBuilder()
            .addPathSegment("oki-profiles")
            .addPathSegment(profileId)
            .addPathSegment("restore-snapshot")
            .build()
        val request = AndroidRestoreContract.makeSingleProfileSnapshotRequest(url)
        val latch = CountDownLatch(1)
        // Stays RetryableFailure for outcomes that are not responses, for non-404 error codes and
        // for bodies that fail to parse.
        var result: SingleSnapshotFetch = SingleSnapshotFetch.RetryableFailure
        httpExecutor.execute(request, deviceName) { outcome ->
            if (outcome is AuthenticatedHttpOutcome.Response) {
                val response = outcome.value
                // Checked before isSuccessful, so a missing profile is told apart from other
                // errors.
                if (response.code == 404) {
                    result = SingleSnapshotFetch.NotFound
                } else if (response.isSuccessful) {
                    val snapshot = AndroidRestoreContract.parseSingleProfileSnapshot(
                        String(response.body, Charsets.UTF_8),
                    )
                    if (snapshot != null) {
                        result = SingleSnapshotFetch.Found(snapshot)
                    }
                }
            }
            latch.countDown()
        }
        latch.await()
        return result
    }
}
