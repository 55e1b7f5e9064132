/*
 * Keeps a bounded set of warm renderer sessions keyed by string, plus a separate bounded cache of
 * last-frame snapshots that can outlive the sessions themselves. Callers register or acquire a
 * session, which marks it in use under an owner token, and park it on leaving, which frees it and
 * starts a 180 ms pause and an idle reclaim through the injected scheduleDelayed and
 * cancelScheduled hooks. Pending timer handles are kept per key in reclaimTokens and pauseTokens
 * and are cancelled whenever that key is acquired, registered or evicted. Renderer events flow
 * through recordEvent: ready-type events are cached and release waiters queued by awaitReadyEvent,
 * while error-type events clear the session's frames and evict it. Every public method holds the
 * pool's monitor, and each delayed callback takes the same monitor again before touching state.
 */
package cn.fenroren.okichat.android

import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap

/**
 * 3D 渲染器预热会话池。
 *
 * 核心职责：
 * 1. 维护最近几个 3D 页面的 WebView 会话，避免每次进入都重新初始化引擎。
 * 2. 对离开渲染路由的会话执行延迟暂停与延迟回收，超出容量时淘汰最久未访问的空闲会话。
 *
 * 线程说明：
 * - 本类内部使用同步锁保护结构修改。
 * - ready 等待者的回调统一通过 [postToEntry] 转发到条目绑定的线程。
 */
class RendererWarmSessionPool<E : WarmRendererPoolNode>(
    private val maxWarmSessions: Int = 3,
    private val maxSnapshots: Int = 6,
    private val idleReclaimDelayMs: Long = 4_000L,
    private val scheduleDelayed: (Long, Runnable) -> Any? = { _, _ -> null },
    private val cancelScheduled: (Any) -> Unit = {},
    private val postToEntry: (E, Runnable) -> Unit = { _, action -> action.run() },
    private val onParkEntry: (E) -> Unit = {},
    private val onPauseIdleEntry: (E) -> Unit = {},
    private val onDestroyEntry: (E) -> Unit = {},
) {
    private val entries = linkedMapOf<String, E>()
    // Insertion order works as recency here, because storeSnapshotLocked removes a key before
    // putting it back, so the first key is always the one stored longest ago.
    private val lastFrameSnapshots = linkedMapOf<String, ImageBitmap>()
    // Holds the opaque handles returned by scheduleDelayed; a key has no handle when the scheduler
    // returns null, which the default scheduler always does.
    private val reclaimTokens = HashMap<String, Any>()
    private val pauseTokens = HashMap<String, Any>()

    /** 当前池内仍然存活的 WebView 数量，供关键日志打印使用。 */
    @Synchronized
    fun activeWebViewCount(): Int = entries.size

    /** 判断当前 key 是否仍有 WebView 会话。 */
    @Synchronized
    fun hasEntry(key: String): Boolean = entries.containsKey(key)

    /**
     * 判断池内会话是否仍然存活。
     *
     * 会话不存在、已经报错、未被占用，或 [isEntryAlive] 判定失败时返回 false。
     */
    @Synchronized
    fun isSessionAlive(
        key: String,
        isEntryAlive: (E) -> Boolean = { true },
    ): Boolean {
        val entry = entries[key] ?: return false
        // Because && short-circuits, isEntryAlive runs only for entries that are error-free and in
        // use.
        return !entry.hasError && entry.inUse && isEntryAlive(entry)
    }

    /** 读取最近一帧；若会话已报错或不存在则返回 null。 */
    @Synchronized
    fun peekFrame(key: String): ImageBitmap? {
        val entry = entries[key]?.takeUnless { it.hasError } ?: return null
        return entry.lastFrame
    }

    /** 读取最近一次 ready 事件；若会话已报错或不存在则返回 null。 */
    @Synchronized
    fun peekReadyEvent(key: String): RendererEvent? {
        val entry = entries[key]?.takeUnless { it.hasError } ?: return null
        return entry.lastReadyEvent
    }

    /**
     * 判断当前 key 是否既存在未报错的 in-use 会话，又已经捕获到 ready 事件或帧。
     *
     * 返回 false 说明：
     * - 要么根本没有 in-use 会话；
     * - 要么 ready / frame 尚未捕获，或已经因为错误被清空。
     */
    @Synchronized
    fun hasActiveInUseFrame(key: String): Boolean {
        val entry = entries[key] ?: return false
        return !entry.hasError &&
            entry.inUse &&
            (entry.lastFrame != null || entry.lastReadyEvent != null)
    }

    /**
     * 返回最近一次有效快照。
     *
     * 快照优先取存活会话自身缓存的帧；若会话已不在池内，则回退到独立快照缓存。
     * 会话已报错时返回 null。
     */
    fun peekSnapshot(key: String): ImageBitmap? {
        synchronized(this) {
            val entry = entries[key]
            if (entry?.hasError == true) return null
            // An entry that exists but has no lastFrame yet still falls through to the snapshot
            // cache, the same as a missing entry.
            if (entry?.lastFrame != null) return entry.lastFrame
            return lastFrameSnapshots[key]
        }
    }

    /**
     * 从池内取出一个可复用会话并标记为占用。
     *
     * 会话已报错或 [prepareContext] 判定上下文不匹配时，直接淘汰并返回 null。
     */
    @Synchronized
    fun acquire(
        key: String,
        ownerToken: Any,
        prepareContext: (E) -> Boolean = { true },
    ): E? {
        // Timers are cancelled before any check, so a pending pause or reclaim for this key is
        // dropped even when the entry is then missing or evicted.
        cancelScheduledTimersLocked(key)
        val entry = entries[key] ?: return null
        if (entry.hasError) {
            evictAndDestroyLocked(key, "acquire_error_evict")
            return null
        }
        // prepareContext runs while the pool lock is held; on a mismatch the entry is destroyed so
        // that a later register for the same key starts from a fresh session.
        if (!prepareContext(entry)) {
            evictAndDestroyLocked(key, "acquire_context_mismatch")
            return null
        }

        // park compares this token by identity, so only the same object can later release the
        // session.
        entry.ownerToken = ownerToken
        entry.inUse = true
        entry.lastAccessEpochMs = System.currentTimeMillis()
        Log.i("3D-Pool", "[3D-Pool] activeWebViews=${entries.size} reason=acquire")
        return entry
    }

    /** 将新创建的会话登记到池中，并立即标记为占用态。 */
    @Synchronized
    fun register(
        key: String,
        entry: E,
        ownerToken: Any,
    ) {
        cancelScheduledTimersLocked(key)
        // A different entry already stored under this key is destroyed, but re-registering the
        // same instance does not destroy it.
        entries.remove(key)?.takeIf { it !== entry }?.let(onDestroyEntry)
        entry.ownerToken = ownerToken
        entry.inUse = true
        entry.lastAccessEpochMs = System.currentTimeMillis()
        entries[key] = entry
        // Only idle entries other than this key can be trimmed, so with maxWarmSessions 3 and four
        // in-use entries nothing is evicted and the pool stays at four.
        trimIfNeeded(key)
        Log.i("3D-Pool", "[3D-Pool] activeWebViews=${entries.size} reason=register")
    }

    /**
     * 预热时使用：登记 WebView，但不把它标成占用态。
     *
     * 这样预热后，真正进入页再 acquire 时仍然会命中。
     * 若 key 已存在，则销毁传入的条目并返回 false。
     */
    fun registerParked(key: String, entry: E): Boolean {
        var registered = false
        synchronized(this) {
            if (entries.containsKey(key)) {
                // The incoming entry is destroyed, while the existing one stays as it was,
                // including its timers and its in-use state.
                onDestroyEntry(entry)
                return false
            }
            entry.ownerToken = null
            entry.inUse = false
            entry.lastAccessEpochMs = System.currentTimeMillis()
            entries[key] = entry
            trimIfNeeded(key)
            registered = true
            // 已有占用中的会话时，放宽预热会话的回收时间
            val idleTimeoutMs = if (entries.values.any { it.inUse }) 10_000L else idleReclaimDelayMs
            scheduleReclaimLocked(key, idleTimeoutMs)
            Log.i("3D-Pool", "[3D-Pool] activeWebViews=${entries.size} reason=register_parked")
        }
        return registered
    }

    /** 手动暂停一个已停靠但未回收的会话。 */
    @Synchronized
    fun pauseIfIdle(key: String) {
        val entry = entries[key] ?: return
        if (entry.inUse || entry.hasError) return
        onPauseIdleEntry(entry)
    }

    /** 记录最近有效帧，供之后直接复用。 */
    @Synchronized
    fun recordFrame(key: String, frame: ImageBitmap) {
        // Small frames are ignored for both the entry and the snapshot cache; for example, a
        // 240×279 frame is dropped.
        if (frame.width < 240 || frame.height < 280) return
        if (entries[key]?.hasError == true) return
        // When no entry exists for the key, only the snapshot cache receives the frame.
        entries[key]?.lastFrame = frame
        entries[key]?.lastAccessEpochMs = System.currentTimeMillis()
        storeSnapshotLocked(key, frame)
    }

    /** 记录快照帧，不更新访问时间，也不覆盖当前 lastReadyEvent。 */
    @Synchronized
    fun recordSnapshot(key: String, frame: ImageBitmap) {
        if (frame.width < 240 || frame.height < 280) return
        if (entries[key]?.hasError == true) return
        // Unlike recordFrame, this leaves lastAccessEpochMs untouched, so it does not change which
        // idle session trimIfNeeded picks first.
        entries[key]?.lastFrame = frame
        storeSnapshotLocked(key, frame)
    }

    /**
     * 等待当前 WebView 的下一次 ready 事件。
     *
     * 若当前会话已经拥有 ready 事件，则直接通过 [postToEntry] 回调，保证调用面语义统一。
     */
    @Synchronized
    fun awaitReadyEvent(
        key: String,
        onReady: (RendererEvent) -> Unit,
    ) {
        // A missing or errored session leaves onReady uncalled and does not queue it.
        val entry = entries[key] ?: return
        if (entry.hasError) return
        // A cached "loaded" event is stored as lastReadyEvent but does not count here, so after a
        // "loaded" event the callback is queued until a firstFrame or stabilized event arrives.
        val cachedReady = entry.lastReadyEvent?.takeIf {
            it.type == "firstFrame" || it.type == "stabilized"
        }
        if (cachedReady != null) {
            postToEntry(entry) { onReady(cachedReady) }
            return
        }
        entry.readyWaiters += onReady
    }

    /** 保存来自 WebView 的底层事件，并在错误时立即淘汰。 */
    @Synchronized
    fun recordEvent(
        key: String,
        event: RendererEvent,
    ) {
        val entry = entries[key] ?: return
        if (event.type == "error" ||
            event.type == "contextLost" ||
            event.type == "integrityFailure"
        ) {
            entry.hasError = true
            entry.lastReadyEvent = null
            entry.lastFrame = null
            lastFrameSnapshots.remove(key)
            if (entry.readyWaiters.isNotEmpty()) {
                // Waiters are copied and cleared under the lock, then each one receives the
                // failure event itself through postToEntry; runCatching keeps one throwing waiter
                // from skipping the rest.
                val pendingWaiters = entry.readyWaiters.toList()
                entry.readyWaiters.clear()
                val failureEvent = event
                postToEntry(entry) {
                    pendingWaiters.forEach { waiter ->
                        runCatching { waiter(failureEvent) }
                    }
                }
            }
            evictAndDestroyLocked(
                key = key,
                reason = when (event.type) {
                    "contextLost" -> "webgl_context_lost"
                    "integrityFailure" -> "submesh_integrity_failure"
                    else -> "renderer_error"
                },
            )
            return
        }
        // 已报错的会话不再记录 ready 事件。
        if (entry.hasError) return

        if (event.type == "firstFrame" ||
            event.type == "loaded" ||
            event.type == "stabilized"
        ) {
            // A "loaded" event overwrites an earlier firstFrame or stabilized event, so
            // hasActiveInUseFrame can be true while awaitReadyEvent still queues the callback.
            entry.lastReadyEvent = event
        }
        if (event.type == "firstFrame" ||
            event.type == "stabilized"
        ) {
            // Clearing the list before posting means each waiter is called at most once per
            // registration.
            if (entry.readyWaiters.isNotEmpty()) {
                val pendingWaiters = entry.readyWaiters.toList()
                entry.readyWaiters.clear()
                postToEntry(entry) {
                    pendingWaiters.forEach { waiter ->
                        runCatching { waiter(event) }
                    }
                }
            }
        }
    }

    /**
     * 离开渲染页时把 WebView 停靠到后台。
     *
     * 停靠后 180ms 暂停空闲会话；若在 [idleReclaimDelayMs] 内未再次进入，则回收该会话。
     * 会话被其他持有者占用时不做处理，直接返回 true。
     */
    @Synchronized
    fun park(
        key: String,
        ownerToken: Any,
        matchesPayload: (E) -> Boolean = { true },
    ): Boolean {
        val entry = entries[key] ?: return false
        if (!matchesPayload(entry)) return false
        if (entry.hasError) {
            evictAndDestroyLocked(key, "park_error_evict")
            return false
        }
        // A null owner means the session is already parked, so parking again restarts its timers;
        // a different owner means someone else holds it, so the call reports success and changes
        // nothing.
        if (entry.ownerToken != null && entry.ownerToken !== ownerToken) {
            return true
        }

        entry.ownerToken = null
        entry.inUse = false
        entry.lastAccessEpochMs = System.currentTimeMillis()
        onParkEntry(entry)

        pauseTokens.remove(key)?.let(cancelScheduled)
        val pauseToken = scheduleDelayed(180L) {
            // The callback looks the key up again because, within 180 ms, the entry may be
            // reacquired, evicted or replaced by another instance; matchesPayload is applied to
            // whatever entry is present at that time.
            synchronized(this) {
                val parkedEntry = entries[key]
                if (parkedEntry != null && !parkedEntry.inUse && !parkedEntry.hasError && matchesPayload(parkedEntry)) {
                    onPauseIdleEntry(parkedEntry)
                }
                pauseTokens.remove(key)
            }
        }
        if (pauseToken != null) {
            pauseTokens[key] = pauseToken
        }

        // 重新安排本会话与其他空闲会话的回收计时。
        scheduleReclaimLocked(key, idleReclaimDelayMs)
        // Leaving one page pushes every idle session's deadline back to idleReclaimDelayMs from
        // now, which also replaces the 10 s timeout set by registerParked.
        entries.forEach { (otherKey, otherEntry) ->
            if (otherKey != key && !otherEntry.inUse) {
                scheduleReclaimLocked(otherKey, idleReclaimDelayMs)
            }
        }
        // The session just parked is idle but exempt, so trimming removes older idle sessions
        // instead.
        trimIfNeeded(key)
        Log.i("3D-Pool", "[3D-Pool] activeWebViews=${entries.size} reason=park")
        return true
    }

    /** 安排所有未占用会话在给定超时后执行回收。 */
    @Synchronized
    fun scheduleIdleReclaimAll(delayMs: Long = idleReclaimDelayMs) {
        entries.forEach { (key, entry) ->
            if (!entry.inUse) {
                // Any existing reclaim timer for the key is cancelled and replaced with one using
                // delayMs.
                scheduleReclaimLocked(key, delayMs)
            }
        }
    }

    /** 立即淘汰指定会话，并清除其独立快照。 */
    @Synchronized
    fun invalidate(key: String) {
        lastFrameSnapshots.remove(key)
        evictAndDestroyLocked(key, "manual_invalidate")
    }

    /** 释放所有未占用会话；若 reason 以 trim_memory 开头，则连占用态也会一并释放。 */
    @Synchronized
    fun reclaimAllNow(reason: String = "manual") {
        entries.keys.toList().forEach { key ->
            val entry = entries[key] ?: return@forEach
            // For example, reason "trim_memory_low" also destroys in-use sessions, while "manual"
            // keeps them.
            if (!entry.inUse || reason.startsWith("trim_memory")) {
                evictAndDestroyLocked(key, reason)
            }
        }
    }

    /** 账户清理时统一销毁所有 WebView，并清空独立快照缓存。 */
    @Synchronized
    fun clearAllForPurge() {
        // The keys are copied first because each eviction removes from entries during the loop.
        entries.keys.toList().forEach { evictAndDestroyLocked(it, "account_purge") }
        lastFrameSnapshots.clear()
    }

    private fun scheduleReclaimLocked(key: String, delayMs: Long = idleReclaimDelayMs) {
        reclaimTokens.remove(key)?.let(cancelScheduled)
        // The callback drops its own handle, then evicts only if the session is still idle; the
        // log reason is the same string whatever delayMs was.
        val token = scheduleDelayed(delayMs) {
            synchronized(this) {
                reclaimTokens.remove(key)
                val entry = entries[key]
                if (entry != null && !entry.inUse) {
                    evictAndDestroyLocked(key, "idle_reclaim_4s")
                }
            }
        }
        // Without a handle nothing can fire, so the session stays until it is trimmed or evicted
        // explicitly.
        if (token != null) {
            reclaimTokens[key] = token
        }
    }

    private fun storeSnapshotLocked(key: String, frame: ImageBitmap) {
        // Removing first moves the key to the end; with maxSnapshots 6, storing a seventh distinct
        // key drops the first one inserted.
        lastFrameSnapshots.remove(key)
        lastFrameSnapshots[key] = frame
        while (lastFrameSnapshots.size > maxSnapshots) {
            val oldestKey = lastFrameSnapshots.keys.firstOrNull() ?: return
            lastFrameSnapshots.remove(oldestKey)
        }
    }

    private fun cancelScheduledTimersLocked(key: String) {
        reclaimTokens.remove(key)?.let(cancelScheduled)
        pauseTokens.remove(key)?.let(cancelScheduled)
    }

    private fun evictAndDestroyLocked(key: String, reason: String) {
        // Timers are cancelled even when the key is absent; destruction and logging happen only
        // when an entry was actually removed.
        cancelScheduledTimersLocked(key)
        val entry = entries.remove(key) ?: return
        onDestroyEntry(entry)
        Log.i("3D-Pool", "[3D-Pool] activeWebViews=${entries.size} reason=$reason")
    }

    private fun trimIfNeeded(excludeKey: String) {
        while (entries.size > maxWarmSessions) {
            // Picks the idle entry with the smallest lastAccessEpochMs, skipping excludeKey; when
            // none qualifies, the loop stops even though the pool is still over capacity.
            val oldestEntry = entries.values
                .filter { !it.inUse && it.key != excludeKey }
                .minByOrNull { it.lastAccessEpochMs }
                ?: break
            // The eviction uses the node's own key property to find the entry to remove.
            evictAndDestroyLocked(oldestEntry.key, "trim")
        }
    }
}
