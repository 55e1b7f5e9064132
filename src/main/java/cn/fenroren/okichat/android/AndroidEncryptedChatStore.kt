/*
 * Keeps one encrypted chat history per account and profile, with a memory cache, pending writes
 * and a single IO thread held in the companion object and shared by every instance. load reads the
 * stored history, drops messages whose id or canonical source id is recorded as deleted, and
 * caches the result. save replaces the cached list and schedules a write of its last 400 messages
 * 150 ms later, replacing any write still pending for that key. After a failed load, the next save
 * reads the stored history again before anything is written, so unread history is not overwritten.
 * One lock guards all of this state, and deleted ids are kept in a separate preferences file,
 * capped at 500 per key.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray

class AndroidEncryptedChatStore(
    context: Context,
    accountId: String,
    profileId: String,
) : ChatMessageStore {
    /**
     * checkNotNull throws IllegalStateException when normalizeAccountId returns null, so
     * construction fails for an account id it rejects.
     */
    private val normalizedAccount = checkNotNull(normalizeAccountId(accountId)) { "Invalid account ID" }
    /**
     * Uses the same "<normalized account>:<profileId>" form as tombstoneStorageAccount, so the
     * tombstones recorded through the companion match this history.
     */
    private val storageAccount = "$normalizedAccount:$profileId"
    private val appContext = context.applicationContext
    private val secureStore = AndroidKeystoreValueStore(
        context = context,
        keyAlias = "cn.fenroren.okichat.android.chat-history.aes-v1",
        preferencesName = HISTORY_PREFS_NAME,
    )

    override fun load(): List<AndroidChatMessage> {
        synchronized(cacheLock) {
            // Only the filtered list is cached. A failed read or decode returns an empty list
            // without caching it and marks the history unread, so later loads and saves read again.
            return memoryCache[storageAccount] ?: run {
                runCatching {
                    // A stored history that cannot be read is a failure, not an empty history.
                    val encoded = secureStore.read(storageAccount) ?: return@runCatching emptyList<AndroidChatMessage>().also {
                        // If the preferences file still holds the key but read returned null,
                        // check throws inside runCatching, and the getOrElse branch below treats
                        // the history as unread.
                        check(!appContext.getSharedPreferences(HISTORY_PREFS_NAME, Context.MODE_PRIVATE).contains(storageAccount))
                    }
                    val decoded = AndroidChatStoreCodec.decode(encoded)
                    val deleted = deletedMessageIdsLocked(appContext, storageAccount)
                    if (deleted.isEmpty()) {
                        decoded
                    } else {
                        // A source of "canonical_message:abc" yields canonicalId "abc". Any other
                        // source yields null, which is never in the set, so only the message id is
                        // tested.
                        decoded.filterNot { message ->
                            val canonicalId = message.source?.takeIf { source -> source.startsWith("canonical_message:") }
                                ?.removePrefix("canonical_message:")
                            message.id in deleted || canonicalId in deleted
                        }
                    }
                }.onSuccess { memoryCache[storageAccount] = it }
                    .getOrElse { unreadHistories.putIfAbsent(storageAccount, null); emptyList() }
            }
        }
    }

    override fun save(messages: List<AndroidChatMessage>): Boolean {
        synchronized(cacheLock) {
            // After a failed load the stored history is read again and kept ahead of each saved
            // list until a list holds it; while it stays unreadable nothing is written and false
            // is returned.
            val merged = if (storageAccount in unreadHistories) {
                // The lock is re-entrant, so load can run here. If it fails again, nothing is
                // cached for the key, and save returns false without writing.
                val kept = unreadHistories[storageAccount] ?: load().also { if (storageAccount !in memoryCache) return false }
                unreadHistories[storageAccount] = kept
                // With kept [a, b]: saving [c] writes [a, b, c] and keeps the marker. Saving [b,
                // c] shares id b, so the caller's list is taken as already holding the old history
                // and the marker is cleared.
                if (kept.any { old -> messages.any { it.id == old.id } }) messages.also { unreadHistories.remove(storageAccount) } else kept + messages
            } else {
                messages
            }
            // The cache keeps the whole merged list, but only the newest 400 are stored. With 450
            // messages, storage receives messages 51 through 450.
            memoryCache[storageAccount] = merged
            val bounded = merged.takeLast(MAX_MESSAGES)
            scheduleDebouncedWriteLocked(storageAccount, secureStore, bounded)
        }
        // true only means a write was scheduled, because failures in the later write are
        // swallowed.
        return true
    }

    fun clear(): Boolean {
        // Writes already running or due on the IO thread finish before the removal below.
        ioScheduler.submit(Runnable {}).get()
        synchronized(cacheLock) {
            // This cancels a write that is not yet due, so it cannot recreate the history after
            // the removal below.
            cancelPendingWriteLocked(storageAccount)
            memoryCache.remove(storageAccount)
            unreadHistories.remove(storageAccount)
            return secureStore.remove(storageAccount)
        }
    }

    companion object {
        const val MAX_MESSAGES = 400
        private const val HISTORY_PREFS_NAME = "okichat.secure.chat-history.v1"
        private const val TOMBSTONE_PREFS_NAME = "okichat.chat.deleted_message_tombstones.v1"
        private const val MAX_TOMBSTONES = 500
        private const val WRITE_DEBOUNCE_MS = 150L

        /**
         * All instances share this lock and these maps, keyed by storage key, so two stores for
         * the same account and profile see one cache.
         */
        private val cacheLock = Any()
        private val memoryCache = mutableMapOf<String, List<AndroidChatMessage>>()
        /** Histories whose load failed, with what saves read back for them once readable. */
        private val unreadHistories = mutableMapOf<String, List<AndroidChatMessage>?>()
        private val pendingWrites = mutableMapOf<String, PendingChatWrite>()
        /**
         * A single thread runs the writes one at a time. It is a daemon thread, so it does not
         * keep the process alive.
         */
        private val ioScheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "oki-chat-store-io").apply { isDaemon = true }
        }

        private data class PendingChatWrite(
            val secureStore: AndroidKeystoreValueStore,
            val messages: List<AndroidChatMessage>,
            var future: ScheduledFuture<*>? = null,
        )

        private fun cancelPendingWriteLocked(accountKey: String) {
            /**
             * cancel(false) does not interrupt a write that has already started.
             */
            pendingWrites.remove(accountKey)?.future?.cancel(false)
        }

        private fun scheduleDebouncedWriteLocked(
            accountKey: String,
            secureStore: AndroidKeystoreValueStore,
            bounded: List<AndroidChatMessage>,
        ) {
            pendingWrites.remove(accountKey)?.future?.cancel(false)
            val pending = PendingChatWrite(secureStore, bounded)
            pendingWrites[accountKey] = pending
            // Saves that arrive within 150 ms of each other replace the pending entry, so only the
            // last list is encoded and written.
            pending.future = ioScheduler.schedule(
                { flushAccountWrite(accountKey) },
                WRITE_DEBOUNCE_MS,
                TimeUnit.MILLISECONDS,
            )
        }

        private fun flushAccountWrite(accountKey: String) {
            val pending: PendingChatWrite?
            synchronized(cacheLock) {
                // Removing the entry under the lock claims it. If a flush or a newer save already
                // took it, pending is null and nothing is written. The write then runs outside the
                // lock.
                pending = pendingWrites.remove(accountKey)
            }
            pending ?: return
            runCatching {
                pending.secureStore.writeVerified(accountKey, AndroidChatStoreCodec.encode(pending.messages))
            }
        }

        /**
         * Writes every pending list on the caller's thread instead of waiting for the debounce
         * delay. The entries are taken and cancelled under the lock first, so the scheduled tasks
         * find nothing to write.
         */
        fun flushPendingWritesSync() {
            val snapshots: Map<String, PendingChatWrite>
            synchronized(cacheLock) {
                snapshots = pendingWrites.toMap()
                snapshots.values.forEach { it.future?.cancel(false) }
                pendingWrites.clear()
            }
            snapshots.forEach { (accountKey, pending) ->
                runCatching {
                    pending.secureStore.writeVerified(accountKey, AndroidChatStoreCodec.encode(pending.messages))
                }
            }
        }

        /**
         * Pending lists are discarded unwritten, and unreadHistories is left as it is.
         */
        fun clearAllMemoryCaches() {
            synchronized(cacheLock) {
                pendingWrites.values.forEach { it.future?.cancel(false) }
                pendingWrites.clear()
                memoryCache.clear()
            }
        }

        private fun tombstoneStorageAccount(accountId: String, profileId: String): String? =
            normalizeAccountId(accountId)?.let { "$it:$profileId" }

        private fun deletedMessageIdsLocked(context: Context, storageAccountKey: String): Set<String> {
            val prefs = context.getSharedPreferences(TOMBSTONE_PREFS_NAME, Context.MODE_PRIVATE)
            val encoded = prefs.getString(storageAccountKey, null) ?: return emptySet()
            // Malformed JSON is treated as having no tombstones.
            val array = runCatching { JSONArray(encoded) }.getOrNull() ?: return emptySet()
            return buildSet {
                for (index in 0 until array.length()) {
                    val value = array.optString(index).trim()
                    if (value.isNotEmpty()) add(value)
                }
            }
        }

        fun deletedMessageIds(context: Context, accountId: String, profileId: String): Set<String> {
            val storageAccountKey = tombstoneStorageAccount(accountId, profileId) ?: return emptySet()
            synchronized(cacheLock) {
                return deletedMessageIdsLocked(context.applicationContext, storageAccountKey)
            }
        }

        fun recordDeletedMessageIds(
            context: Context,
            accountId: String,
            profileId: String,
            ids: Collection<String>,
        ) {
            val storageAccountKey = tombstoneStorageAccount(accountId, profileId) ?: return
            // Ids are trimmed and blanks dropped. If nothing remains, preferences are not touched.
            val normalizedIds = ids.map { it.trim() }.filter { it.isNotEmpty() }
            if (normalizedIds.isEmpty()) return
            val appContext = context.applicationContext
            synchronized(cacheLock) {
                val prefs = appContext.getSharedPreferences(TOMBSTONE_PREFS_NAME, Context.MODE_PRIVATE)
                val existingArray = prefs.getString(storageAccountKey, null)
                    ?.let { encoded -> runCatching { JSONArray(encoded) }.getOrNull() }
                    ?: JSONArray()
                val merged = mutableListOf<String>()
                val seen = mutableSetOf<String>()
                for (index in 0 until existingArray.length()) {
                    val value = existingArray.optString(index).trim()
                    if (value.isNotEmpty() && seen.add(value)) merged.add(value)
                }
                // Re-recording an existing id moves it to the end, so it lasts longer under the
                // cap. With [x, y] and ids [x], the result is [y, x].
                normalizedIds.forEach { id ->
                    if (seen.add(id)) {
                        merged.add(id)
                    } else {
                        merged.remove(id)
                        merged.add(id)
                    }
                }
                // Keeps the newest 500. With 503 ids, the first 3 are dropped.
                val bounded = if (merged.size > MAX_TOMBSTONES) {
                    merged.subList(merged.size - MAX_TOMBSTONES, merged.size)
                } else {
                    merged
                }
                // apply commits in memory now and writes to disk in the background. Histories
                // already in memoryCache are not refiltered until the cache is cleared.
                prefs.edit()
                    .putString(storageAccountKey, JSONArray(bounded).toString())
                    .apply()
            }
        }
    }
}
