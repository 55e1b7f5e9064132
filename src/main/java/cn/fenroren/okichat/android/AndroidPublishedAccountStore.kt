/*
 * Keeps each published account as one JSON entry in an encrypted blob store, keyed by account id,
 * holding the snapshot bundle, one conversation per profile and a publish time. Beside it sit
 * queues of secondary profiles and of history profiles still to hydrate, plus a pending-reminder
 * flag. Every publish and merge method runs under one lock, builds a new account value, writes it
 * with a verified write and returns the result of reloading it through load. load re-checks the
 * schema version, the primary profile and a one-to-one match between profiles and conversations,
 * so a bad entry reads back as null. The read helpers at the end turn a published account into
 * chat profiles and canonical chat messages.
 */
package cn.fenroren.okichat.android

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores everything through encryptedStore under the per-account keys built in the companion.
 * nowEpochMillis is the only time source: it stamps publishedAtEpochMillis on each write, so a
 * fixed clock can be injected.
 */
internal class AndroidPublishedAccountStore(
    private val encryptedStore: EncryptedBlobStore,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * Guards the read-modify-write steps on an account's keys. JVM monitors are reentrant, so a
     * locked method such as markSecondaryProfileHydrated can call another locked method like
     * pendingSecondaryProfileIds without deadlocking.
     */
    private val storeLock = Any()

    /**
     * Publishes a fully restored stage and returns null unless it is ACTIVATION_ACCEPTED, its
     * primary profile is in the bundle and each profile has exactly one conversation. Unlike the
     * other publish methods, it uses stage.accountId as it is and does not normalize it first.
     */
    fun publish(stage: AndroidDurableRestoreStage): AndroidPublishedAccount? {
        synchronized(storeLock) {
            if (stage.state != AndroidRestoreStageState.ACTIVATION_ACCEPTED) return null
            val primaryId = stage.snapshotBundle.accountSnapshot.primaryProfileId ?: return null
            if (stage.snapshotBundle.profileSnapshots.none { it.profileId == primaryId }) return null
            // Each profile must map to exactly one conversation whose id equals that profile's
            // conversationNamespace (see hasExactConversationSet).
            if (!hasExactConversationSet(stage.snapshotBundle.profileSnapshots, stage.conversations)) return null
            val account = AndroidPublishedAccount(
                schemaVersion = SCHEMA_VERSION,
                accountId = stage.accountId,
                primaryProfileId = primaryId,
                snapshotBundle = stage.snapshotBundle,
                conversations = stage.conversations,
                publishedAtEpochMillis = nowEpochMillis(),
            )
            // A failed write returns before any queue or flag is touched.
            if (!write(account)) return null
            // The reloaded entry must agree with the stage on the primary id, the account digest,
            // the set of profile ids and the set of conversation ids. On a mismatch the method
            // returns null before the queues and the reminder flag are set.
            val loaded = load(stage.accountId)?.takeIf {
                it.primaryProfileId == primaryId
                    && it.snapshotBundle.accountSnapshot.digest == stage.snapshotBundle.accountSnapshot.digest
                    && it.snapshotBundle.profileSnapshots.map { profile -> profile.profileId }.toSet() ==
                        stage.snapshotBundle.profileSnapshots.map { profile -> profile.profileId }.toSet()
                    && it.conversations.map { conversation -> conversation.conversationId }.toSet() ==
                        stage.conversations.map { conversation -> conversation.conversationId }.toSet()
            } ?: return null
            // Queue empty conversations for history hydration, primary profile first.
            val emptyProfileIds = stage.conversations
                .filter { it.messages.length() == 0 }
                .map { it.profileId }
                .toSet()
            // With no empty conversations, any history queue already stored for the account is
            // kept.
            if (emptyProfileIds.isNotEmpty()) {
                // Example: snapshots in order [a, b, c] with primary b, and empty conversations
                // for c and b, give [b, c]. The primary goes first and the rest follow snapshot
                // order.
                val orderedPrimaryFirst = buildList {
                    if (primaryId in emptyProfileIds) add(primaryId)
                    stage.snapshotBundle.profileSnapshots.forEach { profile ->
                        if (profile.profileId != primaryId && profile.profileId in emptyProfileIds) {
                            add(profile.profileId)
                        }
                    }
                }
                // Replaces, rather than extends, any queue already stored for this account.
                setStringList(pendingHistoryKey(stage.accountId), orderedPrimaryFirst)
            }
            // Every successful publish marks reminder registration as pending. Clearing the mark
            // is left to whoever calls setPendingReminderRegistration with false.
            setPendingReminderRegistration(stage.accountId, true)
            return loaded
        }
    }

    /**
     * Publishes only the primary profile with an empty conversation; secondary
     * profiles are queued for [mergeSecondaryProfile].
     */
    fun publishFastBootstrap(
        accountId: String,
        primaryProfileId: String,
        accountSnapshot: AndroidRestoreAccountSnapshot,
        primarySnapshot: AndroidRestoreProfileSnapshot,
        secondaryProfileIds: List<String>,
        orderedHistoryProfileIds: List<String>,
    ): AndroidPublishedAccount? {
        synchronized(storeLock) {
            val normalizedAccountId = normalizeAccountId(accountId) ?: return null
            if (primarySnapshot.profileId != primaryProfileId) return null
            val resolvedPrimaryId = accountSnapshot.primaryProfileId
                ?.takeIf { it == primarySnapshot.profileId }
                ?: primarySnapshot.profileId
            // Parsing the string form yields a new JSONObject, so the put below leaves the
            // caller's accountSnapshot.raw unchanged.
            val accountRaw = JSONObject(accountSnapshot.raw.toString())
                .put("primaryProfileId", resolvedPrimaryId)
            val patchedAccountSnapshot = accountSnapshot.copy(
                raw = accountRaw,
                primaryProfileId = resolvedPrimaryId,
            )
            // The raw bundle is rebuilt to hold only the primary snapshot, because write persists
            // raw and load re-parses the bundle from it.
            val bundle = AndroidRestoreSnapshotBundle(
                restoreIntentId = "fast-bootstrap",
                accountSnapshot = patchedAccountSnapshot,
                profileSnapshots = listOf(primarySnapshot),
                raw = JSONObject()
                    .put("restoreIntentId", "fast-bootstrap")
                    .put("accountSnapshot", accountRaw)
                    .put("profileSnapshots", JSONArray(listOf(primarySnapshot.raw))),
            )
            val account = AndroidPublishedAccount(
                schemaVersion = SCHEMA_VERSION,
                accountId = normalizedAccountId,
                primaryProfileId = resolvedPrimaryId,
                snapshotBundle = bundle,
                conversations = listOf(emptyConversation(primarySnapshot)),
                publishedAtEpochMillis = nowEpochMillis(),
            )
            // Nothing is queued if this write fails.
            if (!write(account)) return null
            // An empty list deletes the key (see setStringList), so passing no secondary ids
            // leaves no secondary queue.
            setStringList(pendingSecondaryKey(normalizedAccountId), secondaryProfileIds)
            setStringList(pendingHistoryKey(normalizedAccountId), orderedHistoryProfileIds)
            setPendingReminderRegistration(normalizedAccountId, true)
            // Can still return null after a successful write if the reloaded entry fails load's
            // checks.
            return load(normalizedAccountId)
        }
    }

    /**
     * Publishes every profile of [bundle] with an empty conversation and queues
     * [orderedProfileIds] for history hydration.
     */
    fun publishNonBlockingBundle(
        accountId: String,
        bundle: AndroidRestoreSnapshotBundle,
        orderedProfileIds: List<String>,
    ): AndroidPublishedAccount? {
        // Unlike publishFastBootstrap, every profile in the bundle is published at once, each with
        // an empty conversation named by its conversationNamespace.
        synchronized(storeLock) {
            val normalizedAccountId = normalizeAccountId(accountId) ?: return null
            val primaryProfileId = bundle.accountSnapshot.primaryProfileId ?: return null
            if (bundle.profileSnapshots.none { it.profileId == primaryProfileId }) return null
            val account = AndroidPublishedAccount(
                schemaVersion = SCHEMA_VERSION,
                accountId = normalizedAccountId,
                primaryProfileId = primaryProfileId,
                snapshotBundle = bundle,
                conversations = bundle.profileSnapshots.map(::emptyConversation),
                publishedAtEpochMillis = nowEpochMillis(),
            )
            if (!write(account)) return null
            // All profiles are already present, so any leftover secondary queue is cleared.
            setStringList(pendingSecondaryKey(normalizedAccountId), emptyList())
            setStringList(pendingHistoryKey(normalizedAccountId), orderedProfileIds)
            setPendingReminderRegistration(normalizedAccountId, true)
            return load(normalizedAccountId)
        }
    }

    /**
     * Merge one secondary profile snapshot into the published account and mark
     * its per-profile hydration complete. Does not touch primary profile content
     * (id/name/role/messages); only adds new profile locator + empty panel.
     */
    fun mergeSecondaryProfile(
        accountId: String,
        snapshot: AndroidRestoreProfileSnapshot,
    ): AndroidPublishedAccount? {
        // Adds the snapshot at the end of the profile list and gives it an empty conversation. The
        // primary id, the account snapshot and the existing conversations are carried over
        // unchanged by copy.
        synchronized(storeLock) {
            val normalizedAccountId = normalizeAccountId(accountId) ?: return null
            val current = load(normalizedAccountId) ?: return null
            // Merging is idempotent: a profile that is already present is only removed from the
            // secondary queue, and current is returned without a write.
            if (current.snapshotBundle.profileSnapshots.any { it.profileId == snapshot.profileId }) {
                markSecondaryProfileHydrated(normalizedAccountId, snapshot.profileId)
                return current
            }
            val mergedProfiles = current.snapshotBundle.profileSnapshots + snapshot
            val mergedConversations = current.conversations + emptyConversation(snapshot)
            // The raw bundle is copied and its profileSnapshots array replaced, so the persisted
            // JSON, which load re-parses, matches mergedProfiles.
            val bundleRaw = JSONObject(current.snapshotBundle.raw.toString())
                .put("profileSnapshots", JSONArray(mergedProfiles.map { it.raw }))
            val merged = current.copy(
                snapshotBundle = current.snapshotBundle.copy(
                    profileSnapshots = mergedProfiles,
                    raw = bundleRaw,
                ),
                conversations = mergedConversations,
                publishedAtEpochMillis = nowEpochMillis(),
            )
            if (!write(merged)) return null
            // The profile leaves the secondary queue only after the write succeeds. After a failed
            // write it stays queued.
            markSecondaryProfileHydrated(normalizedAccountId, snapshot.profileId)
            return load(normalizedAccountId)
        }
    }

    fun mergeConversationHistory(
        accountId: String,
        stage: AndroidCanonicalConversationStage,
    ): AndroidPublishedAccount? {
        // Existing messages of the replaced conversation are discarded, not merged. The history
        // queue is not changed here; markHistoryHydrated removes the profile separately.
        synchronized(storeLock) {
            val normalizedAccountId = normalizeAccountId(accountId) ?: return null
            val current = load(normalizedAccountId) ?: return null
            // Every conversation for stage.profileId is replaced. If none exists, the stage is
            // appended. The merge only succeeds if the stage's conversationId equals that
            // profile's conversationNamespace and the profile is in the bundle.
            val replaced = current.conversations.map {
                if (it.profileId == stage.profileId) stage else it
            }
            // replaced contains a conversation for stage.profileId only if current already had
            // one, so the append happens just when the profile had no conversation.
            val merged = if (replaced.any { it.profileId == stage.profileId }) {
                replaced
            } else {
                replaced + stage
            }
            if (!hasExactConversationSet(current.snapshotBundle.profileSnapshots, merged)) return null
            if (!write(current.copy(
                    conversations = merged,
                    publishedAtEpochMillis = nowEpochMillis(),
                ))) {
                return null
            }
            return load(normalizedAccountId)
        }
    }

    /**
     * Returns an empty list for an invalid account id, a missing key or stored bytes that do not
     * parse as a JSON array.
     */
    fun pendingSecondaryProfileIds(accountId: String): List<String> {
        synchronized(storeLock) {
            val normalizedAccountId = normalizeAccountId(accountId) ?: return emptyList()
            return getStringList(pendingSecondaryKey(normalizedAccountId))
        }
    }

    /**
     * Passing an empty list removes the queue key.
     */
    fun setPendingSecondaryProfileIds(accountId: String, profileIds: List<String>) {
        synchronized(storeLock) {
            val normalizedAccountId = normalizeAccountId(accountId) ?: return
            setStringList(pendingSecondaryKey(normalizedAccountId), profileIds)
        }
    }

    /**
     * Removes every occurrence of profileId. An id that is not queued leaves the stored list as it
     * was, though it is rewritten.
     */
    fun markSecondaryProfileHydrated(accountId: String, profileId: String) {
        synchronized(storeLock) {
            val normalizedAccountId = normalizeAccountId(accountId) ?: return
            val remaining = pendingSecondaryProfileIds(normalizedAccountId).filterNot { it == profileId }
            setStringList(pendingSecondaryKey(normalizedAccountId), remaining)
        }
    }

    /**
     * Same read rules as pendingSecondaryProfileIds, applied to the history queue.
     */
    fun pendingHistoryProfileIds(accountId: String): List<String> {
        synchronized(storeLock) {
            val normalizedAccountId = normalizeAccountId(accountId) ?: return emptyList()
            return getStringList(pendingHistoryKey(normalizedAccountId))
        }
    }

    /**
     * Passing an empty list removes the queue key.
     */
    fun setPendingHistoryProfileIds(accountId: String, profileIds: List<String>) {
        synchronized(storeLock) {
            val normalizedAccountId = normalizeAccountId(accountId) ?: return
            setStringList(pendingHistoryKey(normalizedAccountId), profileIds)
        }
    }

    /**
     * Removes every occurrence of profileId from the history queue. Once the last id is removed,
     * setStringList deletes the key.
     */
    fun markHistoryHydrated(accountId: String, profileId: String) {
        synchronized(storeLock) {
            val normalizedAccountId = normalizeAccountId(accountId) ?: return
            val remaining = pendingHistoryProfileIds(normalizedAccountId).filterNot { it == profileId }
            setStringList(pendingHistoryKey(normalizedAccountId), remaining)
        }
    }

    /**
     * The flag is the presence of the key: any stored bytes, whatever their content, count as
     * pending.
     */
    fun pendingReminderRegistration(accountId: String): Boolean =
        synchronized(storeLock) {
            normalizeAccountId(accountId)
                ?.let { encryptedStore.read(pendingRemindersKey(it)) != null }
                ?: false
        }

    fun setPendingReminderRegistration(accountId: String, pending: Boolean) {
        synchronized(storeLock) {
            val normalizedAccountId = normalizeAccountId(accountId) ?: return
            val key = pendingRemindersKey(normalizedAccountId)
            if (pending) {
                // The stored value only marks presence; pendingReminderRegistration never reads
                // it.
                encryptedStore.writeVerified(key, "1".toByteArray(Charsets.UTF_8))
            } else {
                encryptedStore.remove(key)
            }
        }
    }

    /**
     * Blank entries are dropped and malformed JSON yields an empty list. Example: ["a","","b"]
     * reads as [a, b]. Non-string elements come back through optString as their string form.
     */
    private fun getStringList(key: String): List<String> {
        val bytes = encryptedStore.read(key) ?: return emptyList()
        return runCatching {
            val array = JSONArray(String(bytes, Charsets.UTF_8))
            (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }
        }.getOrDefault(emptyList())
    }

    /**
     * Deleting on empty makes an empty queue and a missing key read the same. This keeps the store
     * free of empty arrays.
     */
    private fun setStringList(key: String, values: List<String>) {
        if (values.isEmpty()) {
            encryptedStore.remove(key)
            return
        }
        encryptedStore.writeVerified(key, JSONArray(values).toString().toByteArray(Charsets.UTF_8))
    }

    // Accepts a first publication with a single profile, an unchanged republication,
    // or exactly one added profile; the previous entry is restored if the write
    // cannot be verified.
    fun publishCreation(
        accountId: String,
        validatedCreation: AndroidValidatedRestore,
    ): AndroidPublishedAccount? = synchronized(storeLock) {
        // Unlike publish, this method never touches the pending queues or the reminder flag.
        val normalizedAccountId = normalizeAccountId(accountId) ?: return null
        val incoming = validatedCreation.bundle
        val primaryProfileId = incoming.accountSnapshot.primaryProfileId ?: return null
        val incomingProfileIds = incoming.profileSnapshots.map { it.profileId }.toSet()
        // A set smaller than the snapshot list means a duplicate profile id. That, or a primary id
        // outside the bundle, rejects the creation.
        if (incomingProfileIds.size != incoming.profileSnapshots.size || primaryProfileId !in incomingProfileIds) {
            return null
        }
        val current = load(normalizedAccountId)
        // With no stored entry, only a single-profile bundle can be published first, and it gets
        // one empty conversation.
        val newConversations = if (current == null) {
            if (incomingProfileIds.size != 1) return null
            listOf(emptyConversation(incoming.profileSnapshots.single()))
        } else {
            val existingProfileIds = current.snapshotBundle.profileSnapshots.map { it.profileId }.toSet()
            val addedProfileIds = incomingProfileIds - existingProfileIds
            val removedProfileIds = existingProfileIds - incomingProfileIds
            // Removing a profile is never allowed through this path; applyProfileDeletion handles
            // deletions.
            if (removedProfileIds.isNotEmpty()) return null
            // With no added profile, nothing is written. current comes back only if each incoming
            // profile matches a stored one on revision, digest, roleId and conversationNamespace,
            // and the primary id and account digest are the same; otherwise the result is null.
            if (addedProfileIds.isEmpty()) {
                val onlyPrimarySelectionChanged = existingProfileIds == incomingProfileIds
                    && incoming.profileSnapshots.all { profile ->
                        current.snapshotBundle.profileSnapshots.any {
                            it.profileId == profile.profileId
                                && it.revision == profile.revision
                                && it.digest == profile.digest
                                && it.roleId == profile.roleId
                                && it.conversationNamespace == profile.conversationNamespace
                        }
                    }
                return current.takeIf {
                    onlyPrimarySelectionChanged
                        && it.primaryProfileId == primaryProfileId
                        && it.snapshotBundle.accountSnapshot.digest == incoming.accountSnapshot.digest
                }
            }
            // Example: stored {a} with incoming {a, b} adds b and continues, while incoming {a, b,
            // c} returns null.
            if (addedProfileIds.size != 1) return null
            // Every stored profile must reappear in the incoming bundle with the same revision,
            // digest, roleId and conversationNamespace.
            val existingProfilesUnchanged = current.snapshotBundle.profileSnapshots.all { existing ->
                incoming.profileSnapshots.any {
                    it.profileId == existing.profileId
                        && it.revision == existing.revision
                        && it.digest == existing.digest
                        && it.roleId == existing.roleId
                        && it.conversationNamespace == existing.conversationNamespace
                }
            }
            if (!existingProfilesUnchanged) return null
            // The account scope must not change between publications.
            if (current.snapshotBundle.accountSnapshot.accountScopeId != incoming.accountSnapshot.accountScopeId) return null
            val incomingProfile = incoming.profileSnapshots.single { it.profileId in addedProfileIds }
            // Existing conversations keep their messages; only the new profile gets an empty one.
            current.conversations + emptyConversation(incomingProfile)
        }
        if (!hasExactConversationSet(incoming.profileSnapshots, newConversations)) return null
        val account = AndroidPublishedAccount(
            schemaVersion = SCHEMA_VERSION,
            accountId = normalizedAccountId,
            primaryProfileId = primaryProfileId,
            snapshotBundle = incoming,
            conversations = newConversations,
            publishedAtEpochMillis = nowEpochMillis(),
        )

        // The previous bytes are copied before writing so that a failed write or verification can
        // put them back.
        val key = storageKey(normalizedAccountId)
        val previous = encryptedStore.read(key)?.copyOf()
        if (!write(account)) {
            restorePrevious(key, previous)
            return null
        }
        // Verification is stricter than in publish: it compares each profile's digest and the
        // (profileId, conversationId) pairs, not just the id sets.
        val loaded = load(normalizedAccountId)?.takeIf {
            it.primaryProfileId == primaryProfileId
                && it.snapshotBundle.accountSnapshot.digest == incoming.accountSnapshot.digest
                && it.snapshotBundle.profileSnapshots.associate { profile -> profile.profileId to profile.digest } ==
                    incoming.profileSnapshots.associate { profile -> profile.profileId to profile.digest }
                && it.conversations.map { conversation -> conversation.profileId to conversation.conversationId }.toSet() ==
                    newConversations.map { conversation -> conversation.profileId to conversation.conversationId }.toSet()
        }
        // When there was no previous entry, restorePrevious removes the key, so a failed first
        // publication leaves nothing stored.
        if (loaded == null) restorePrevious(key, previous)
        return loaded
    }

    /**
     * Removes the published account together with its pending secondary and
     * history queues. Returns true only if all three removals succeed.
     */
    fun clearAccount(accountId: String): Boolean {
        // Runs without storeLock. All three removals are attempted even if an earlier one fails,
        // because each result is stored before the && is evaluated.
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        val accountDeleted = encryptedStore.remove(storageKey(normalizedAccountId))
        val secondaryDeleted = encryptedStore.remove(pendingSecondaryKey(normalizedAccountId))
        val historyDeleted = encryptedStore.remove(pendingHistoryKey(normalizedAccountId))
        return accountDeleted && secondaryDeleted && historyDeleted
    }

    /**
     * Any parse error, missing field or failed check becomes null through runCatching. The return
     * null inside exits load itself, because runCatching is inline.
     */
    fun load(accountId: String): AndroidPublishedAccount? = runCatching {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return null
        val bytes = encryptedStore.read(storageKey(normalizedAccountId)) ?: return null
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        // The bundle is rebuilt from its stored raw JSON, so its typed fields always come from
        // what write persisted.
        val bundle = AndroidRestoreContract.parseSnapshotBundle(root.getJSONObject("snapshotBundle"))
        val conversationsJson = root.getJSONArray("conversations")
        // Each conversation needs profileId, conversationId and a messages array; a missing one
        // throws and the whole load gives null.
        val conversations = (0 until conversationsJson.length()).map { index ->
            val item = conversationsJson.getJSONObject(index)
            AndroidCanonicalConversationStage(
                profileId = item.getString("profileId"),
                conversationId = item.getString("conversationId"),
                messages = item.getJSONArray("messages"),
            )
        }
        val loaded = AndroidPublishedAccount(
            schemaVersion = root.getInt("schemaVersion"),
            accountId = root.getString("accountId"),
            primaryProfileId = root.getString("primaryProfileId"),
            snapshotBundle = bundle,
            conversations = conversations,
            publishedAtEpochMillis = root.getLong("publishedAtEpochMillis"),
        )
        // The stored accountId must equal the normalized id asked for, and the schema version must
        // match exactly.
        check(loaded.schemaVersion == SCHEMA_VERSION && loaded.accountId == normalizedAccountId)
        // The primary id must agree in three places: the entry, the account snapshot and the
        // profile list.
        check(loaded.snapshotBundle.accountSnapshot.primaryProfileId == loaded.primaryProfileId)
        check(loaded.snapshotBundle.profileSnapshots.any { it.profileId == loaded.primaryProfileId })
        check(hasExactConversationSet(loaded.snapshotBundle.profileSnapshots, loaded.conversations))
        loaded
    }.getOrNull()

    /**
     * Canonical account-management profile deletion path.
     *
     * Removes one profile's snapshot and conversation from the encrypted account
     * entry and verifies the result by reloading it; on failure the previous entry
     * is written back. The primary becomes the authoritative primary when supplied,
     * otherwise the current primary if it remains, else the first remaining
     * profile. Deleting the last profile removes the whole published account entry.
     */
    internal fun applyProfileDeletion(
        accountId: String,
        profileId: String,
        authoritativeSnapshot: AndroidDeletionAccountSnapshot?,
    ): AndroidPublishedProfileDeletionResult = synchronized(storeLock) {
        // Validation failures return typed Failure codes instead of null, so the caller can tell
        // the reasons apart.
        val normalizedAccountId = normalizeAccountId(accountId)
            ?: return AndroidPublishedProfileDeletionResult.Failure("PUBLISHED_DELETE_ACCOUNT_INVALID")
        if (!AndroidAccountManagementContract.validProfileId(profileId)) {
            return AndroidPublishedProfileDeletionResult.Failure("PUBLISHED_DELETE_PROFILE_INVALID")
        }
        val key = storageKey(normalizedAccountId)
        // No stored entry is treated as already deleted. The copied bytes are the rollback value
        // for every later failure branch.
        val previous = encryptedStore.read(key)?.copyOf() ?: return AndroidPublishedProfileDeletionResult.AlreadyApplied(null)
        val current = load(normalizedAccountId)
            ?: return AndroidPublishedProfileDeletionResult.Failure("PUBLISHED_DELETE_SOURCE_INVALID")
        val remainingSnapshots = current.snapshotBundle.profileSnapshots.filterNot { it.profileId == profileId }
        // A profile that is not present gives Updated with the stored account unchanged: nothing
        // is written and the timestamp stays the same.
        if (remainingSnapshots.size == current.snapshotBundle.profileSnapshots.size) {
            return AndroidPublishedProfileDeletionResult.Updated(current)
        }

        // Removing the last profile deletes the whole entry; an authoritative primary is then invalid.
        if (remainingSnapshots.isEmpty()) {
            if (authoritativeSnapshot?.primaryProfileId != null) {
                return AndroidPublishedProfileDeletionResult.Failure("PUBLISHED_DELETE_PRIMARY_INVALID")
            }
            // Success needs both the remove call and a read-back showing the key is gone.
            // Otherwise the old bytes are written back.
            if (!encryptedStore.remove(key) || encryptedStore.read(key) != null) {
                encryptedStore.writeVerified(key, previous)
                return AndroidPublishedProfileDeletionResult.Failure("PUBLISHED_DELETE_REMOVE_FAILED")
            }
            return AndroidPublishedProfileDeletionResult.RemovedLastProfile
        }

        val remainingIds = remainingSnapshots.map { it.profileId }.toSet()
        val authoritativePrimaryId = authoritativeSnapshot?.primaryProfileId
        // An authoritative snapshot that has no primary id fails. Example without a snapshot:
        // primary b deleted from [a, b, c] makes a primary, as the first remaining profile.
        val primaryProfileId = if (authoritativePrimaryId != null) {
            authoritativePrimaryId
        } else {
            if (authoritativeSnapshot != null) {
                return AndroidPublishedProfileDeletionResult.Failure("PUBLISHED_DELETE_PRIMARY_MISSING")
            }
            current.primaryProfileId
                .takeIf { it in remainingIds }
                ?: remainingSnapshots.first().profileId
        }
        // Only an authoritative primary can fail here; the fallback branch always picks a
        // remaining id.
        if (primaryProfileId !in remainingIds) {
            return AndroidPublishedProfileDeletionResult.Failure("PUBLISHED_DELETE_PRIMARY_INVALID")
        }
        // The account snapshot is edited as a copy of its raw JSON. With an authoritative
        // snapshot, its revision and digest also replace the stored ones.
        val accountSnapshot = JSONObject(current.snapshotBundle.accountSnapshot.raw.toString())
            .put("primaryProfileId", primaryProfileId)
            .also { snapshot ->
                authoritativeSnapshot?.let { source ->
                    snapshot.put("revision", source.revision)
                        .put("digest", source.digest)
                }
            }
        val rawBundle = JSONObject(current.snapshotBundle.raw.toString())
            .put("accountSnapshot", accountSnapshot)
            .put("profileSnapshots", JSONArray(remainingSnapshots.map { JSONObject(it.raw.toString()) }))
        // Re-parsing the edited raw bundle keeps the typed fields consistent with the JSON that
        // write will persist. A bundle the contract rejects fails before anything is written.
        val nextBundle = runCatching { AndroidRestoreContract.parseSnapshotBundle(rawBundle) }.getOrNull()
            ?: return AndroidPublishedProfileDeletionResult.Failure("PUBLISHED_DELETE_SNAPSHOT_INVALID")
        // Only the deleted profile's conversation is dropped; the others keep their messages.
        val nextAccount = current.copy(
            primaryProfileId = primaryProfileId,
            snapshotBundle = nextBundle,
            conversations = current.conversations.filterNot { it.profileId == profileId },
            publishedAtEpochMillis = nowEpochMillis(),
        )
        if (!write(nextAccount)) {
            encryptedStore.writeVerified(key, previous)
            return AndroidPublishedProfileDeletionResult.Failure("PUBLISHED_DELETE_WRITE_FAILED")
        }
        // The reload must show the chosen primary, exactly the remaining profile ids and no
        // conversation for the deleted profile; otherwise the old bytes are restored.
        val verified = load(normalizedAccountId)?.takeIf {
            it.primaryProfileId == primaryProfileId
                && it.snapshotBundle.profileSnapshots.map(AndroidRestoreProfileSnapshot::profileId).toSet() == remainingIds
                && it.conversations.none { conversation -> conversation.profileId == profileId }
        } ?: run {
            encryptedStore.writeVerified(key, previous)
            return AndroidPublishedProfileDeletionResult.Failure("PUBLISHED_DELETE_VERIFY_FAILED")
        }
        return AndroidPublishedProfileDeletionResult.Updated(verified)
    }

    /**
     * Returns null when the profile is missing or when profileFromBirthContract cannot build it
     * from the snapshot's birthContract.
     */
    fun profile(account: AndroidPublishedAccount, profileId: String): AndroidChatProfile? = runCatching {
        val snapshot = account.snapshotBundle.profileSnapshots.firstOrNull { it.profileId == profileId }
            ?: error("Missing profile snapshot.")
        // Memory is on only if both the account's consents.memory and the profile's
        // birthSettings.memoryEnabled allow it, and each defaults to true when absent. Example:
        // consents {memory: false} turns it off whatever the profile says.
        profileFromBirthContract(
            profileId = snapshot.profileId,
            roleId = snapshot.roleId,
            conversationNamespace = snapshot.conversationNamespace,
            birth = snapshot.raw.getJSONObject("birthContract"),
            memoryEnabled = (
                account.snapshotBundle.accountSnapshot.raw.optJSONObject("consents")
                    ?.optBoolean("memory", true) ?: true
                ) && snapshot.birthSettings.optBoolean("memoryEnabled", true),
        )
    }.getOrNull()

    fun canonicalMessages(
        account: AndroidPublishedAccount,
        profileId: String,
    ): List<AndroidChatMessage> {
        // Uses the profile's first conversation; a profile without one yields no messages.
        val conversation = account.conversations.firstOrNull { it.profileId == profileId } ?: return emptyList()
        return canonicalMessages(conversation.messages)
    }

    /**
     * Keeps the array order, skipping elements that are not JSON objects and messages that
     * canonicalMessage rejects.
     */
    fun canonicalMessages(messagesArray: JSONArray): List<AndroidChatMessage> =
        buildList {
            for (index in 0 until messagesArray.length()) {
                val item = messagesArray.optJSONObject(index) ?: continue
                canonicalMessage(item)?.let(::add)
            }
        }

    /**
     * A missing payload, senderRole, kind, id or createdAt throws, and runCatching turns that into
     * null, so the message is skipped.
     */
    private fun canonicalMessage(raw: JSONObject): AndroidChatMessage? = runCatching {
        // An absent key, a JSON null or a value that is not an object all leave originJson null.
        val originJson = if (raw.has("physicalOrigin") && !raw.isNull("physicalOrigin")) {
            raw.optJSONObject("physicalOrigin")
        } else {
            null
        }
        val origin = AndroidPhysicalChatOrigin.fromJson(originJson)
        // A present but unparseable origin drops the message.
        if (originJson != null && origin == null) return null
        val payload = raw.getJSONObject("payload")
        // Any role other than the two listed becomes SYSTEM rather than being rejected.
        val sender = when (raw.getString("senderRole")) {
            "user" -> AndroidChatSender.USER
            "oki" -> AndroidChatSender.OKI
            else -> AndroidChatSender.SYSTEM
        }
        // Audio and image messages fall back to fixed placeholder text when their transcript or
        // caption is blank. A payload kind not listed here drops the message.
        val text = when (payload.getString("kind")) {
            "audio_file" -> payload.optString("transcriptText").trim().ifBlank { "语音消息" }
            "image_file" -> payload.optString("captionText").trim().ifBlank { "图片消息" }
            "text" -> if (origin != null) {
                // With an origin, the untrimmed text goes through canonicalText, and its own text
                // is used if canonicalText returns null.
                val originalText = payload.optString("text")
                origin.canonicalText(originalText, sender == AndroidChatSender.USER) ?: originalText
            } else {
                payload.optString("text").trim()
            }
            else -> return null
        }
        // Whitespace-only text is also dropped here, which covers the origin path where the text
        // was not trimmed.
        if (text.isBlank()) return null
        val messageId = raw.getString("id")
        // A message sent from this phone keeps the id it was sent with (its client message id, in
        // lower case as the phone makes it), so it matches the local copy; any other takes a UUID
        // derived from the message id. The source key is derived from the message id alone. A
        // createdAt that cannot be parsed becomes 0.
        AndroidChatMessage(
            raw.optString("clientMessageId").trim().lowercase(Locale.ROOT).ifEmpty { stableUuid(messageId) },
            text,
            sender,
            parseIso8601(raw.getString("createdAt")),
            source = "canonical_message:$messageId",
            physicalOrigin = origin,
        )
    }.getOrNull()

    /**
     * Persists snapshotBundle.raw instead of the typed bundle. Callers must therefore keep raw in
     * step with any changed profile list, as the merge and deletion methods do.
     */
    private fun write(account: AndroidPublishedAccount): Boolean {
        val root = JSONObject()
            .put("schemaVersion", account.schemaVersion)
            .put("accountId", account.accountId)
            .put("primaryProfileId", account.primaryProfileId)
            .put("snapshotBundle", account.snapshotBundle.raw)
            .put(
                "conversations",
                JSONArray(
                    account.conversations.map { conversation ->
                        JSONObject()
                            .put("profileId", conversation.profileId)
                            .put("conversationId", conversation.conversationId)
                            .put("messages", conversation.messages)
                    },
                ),
            )
            .put("publishedAtEpochMillis", account.publishedAtEpochMillis)
        // Returns the verified-write result, which every caller checks before reloading.
        return encryptedStore.writeVerified(storageKey(account.accountId), root.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Using conversationNamespace as the conversation id is what makes a new empty conversation
     * pass hasExactConversationSet.
     */
    private fun emptyConversation(snapshot: AndroidRestoreProfileSnapshot): AndroidCanonicalConversationStage {
        return AndroidCanonicalConversationStage(
            profileId = snapshot.profileId,
            conversationId = snapshot.conversationNamespace,
            messages = JSONArray(),
        )
    }

    /**
     * A null previous means the key did not exist before, so restoring means removing it.
     */
    private fun restorePrevious(key: String, previous: ByteArray?) {
        if (previous == null) {
            encryptedStore.remove(key)
            return
        }
        encryptedStore.writeVerified(key, previous)
    }

    /**
     * True only if profiles and conversations map one to one, with each conversation id equal to
     * its profile's namespace. Example: snapshots a→nsA, b→nsB match conversations a→nsA, b→nsB. A
     * second conversation for a shrinks the map so the sizes differ; a→nsX or an extra c also
     * fails. Two empty lists match.
     */
    private fun hasExactConversationSet(
        snapshots: List<AndroidRestoreProfileSnapshot>,
        conversations: List<AndroidCanonicalConversationStage>,
    ): Boolean {
        val snapshotNamespaces = snapshots.associate { it.profileId to it.conversationNamespace }
        val stageNamespaces = conversations.associate { it.profileId to it.conversationId }
        return snapshotNamespaces.size == snapshots.size
            && stageNamespaces.size == conversations.size
            && snapshotNamespaces == stageNamespaces
    }

    private fun JSONArray.append(values: JSONArray) {
        for (index in 0 until values.length()) put(values.get(index))
    }

    // Deterministic UUID derived from the first 16 bytes of the SHA-256 of the value.
    private fun stableUuid(value: String): String {
        // The same message id always maps to the same UUID string, so reloading a message gives it
        // a stable id.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        val bytes = digest.copyOfRange(0, 16)
        // ByteBuffer reads big-endian: bytes 0–7 become the high long and bytes 8–15 the low long,
        // used as they are, so the version and variant bits come straight from the hash.
        return UUID(ByteBuffer.wrap(bytes).long, ByteBuffer.wrap(bytes, 8, 8).long).toString()
    }

    /**
     * Tries Instant.parse first, then OffsetDateTime.parse; if both throw, the result is 0.
     */
    private fun parseIso8601(value: String): Long =
        runCatching { Instant.parse(value).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
            .getOrDefault(0L)

    companion object {
        // load rejects any entry whose schemaVersion is not exactly this value.
        private const val SCHEMA_VERSION = 1

        // Each account uses up to four keys with these distinct prefixes. clearAccount and
        // applyProfileDeletion work on the keys built here.
        private fun storageKey(accountId: String): String = "published-account:$accountId"
        private fun pendingSecondaryKey(accountId: String): String = "published-pending-secondary:$accountId"
        private fun pendingHistoryKey(accountId: String): String = "published-pending-history:$accountId"
        private fun pendingRemindersKey(accountId: String): String = "published-pending-reminders:$accountId"

        /**
         * Builds a chat profile from a birth contract
         * (identity/creatorRelation/personality/safety); returns null if a required field is missing.
         */
        internal fun profileFromBirthContract(
            profileId: String,
            roleId: String,
            conversationNamespace: String,
            birth: JSONObject,
            memoryEnabled: Boolean = true,
        ): AndroidChatProfile? = runCatching {
            // The four sections, the three identity strings and the creator fields read with
            // getString are required: any missing one throws and the result is null.
            val identity = birth.getJSONObject("identity")
            val creatorRelation = birth.getJSONObject("creatorRelation")
            val personality = birth.getJSONObject("personality")
            val safety = birth.getJSONObject("safety")
            var displayName = identity.getString("displayName")
            var oneSentence = identity.getString("oneSentence")
            var sourceDescription = identity.getString("sourceDescription")
            // Applies only when roleId is "heinan" and the display name is one of the two listed
            // values. Both names get the fixed source description; only the first is also renamed
            // to the second and gets a fixed one-sentence text.
            val officialMozi = roleId == "heinan"
                && displayName in setOf("小墨", "墨仔")
            if (officialMozi) {
                if (displayName == "小墨") {
                    displayName = "墨仔"
                    oneSentence = "墨仔是用户刚刚创造出来的 OKI：来自广州、热爱机器人、能把软件设计与硬件结构连起来研究的全能型极客。"
                }
                sourceDescription = AndroidMoziOfficialRevision.DESCRIPTION
            }
            val lifeFacts = identity.optString("lifeFacts").trim()
            // In that case the stored speech example is ignored and replaced by the fixed text.
            val speechExample = if (officialMozi) {
                "我係墨仔，广州人，你叫我小墨同学就得。我最钟意研究机器人，代码、设计、电路同结构都想搞明白。有啲未识嘅，我就边学边做，慢慢拆清楚佢。"
            } else identity.optString("speechExample").trim()
            val creatorDisplayName = creatorRelation.getString("creatorDisplayName")
            val relationTemplate = creatorRelation.getString("relationTemplate")
            // Empty when the relation flags the address as a placeholder, or when both the address
            // and the creator name, trimmed, equal the same fixed one-character text.
            val addressUserAs = creatorRelation.getString("addressUserAs")
                .takeUnless { creatorRelation.optBoolean("addressUserAsIsPlaceholder", false) }
                ?.takeUnless { it.trim() == "你" && creatorDisplayName.trim() == "你" }
                .orEmpty()
            // The source description is always the first line; life facts and the speech example
            // follow only when non-blank.
            val slimSettingLines = JSONArray().put(sourceDescription)
            if (lifeFacts.isNotBlank()) slimSettingLines.put(lifeFacts)
            if (speechExample.isNotBlank()) slimSettingLines.put("平时说话像这样：$speechExample")
            // Joins the non-blank parts with single spaces. The gender line appears only when
            // genderOrType is non-blank, since optString gives an empty string when the key is
            // missing.
            val birthInput = listOf(
                "名字：$displayName。",
                identity.optString("genderOrType").takeIf { !it.isNullOrBlank() }?.let { "性别/形态：$it。" },
                oneSentence,
                sourceDescription,
                lifeFacts.takeIf { it.isNotBlank() }?.let { "人生：$it" },
                speechExample.takeIf { it.isNotBlank() }?.let { "ta 平时怎么说话：$it" },
                "和用户的关系：$relationTemplate。",
            ).filterNotNull().filter(String::isNotBlank).joinToString(" ")

            // The style list holds the personality rules, then any agencyPack rules, then four
            // fixed lines; the last of these names the creator.
            val personalityRules = personality.optJSONArray("speakingRules") ?: JSONArray()
            val agencyRules = birth.optJSONObject("agencyPack")?.optJSONArray("speakingRules") ?: JSONArray()
            val speakingStyle = JSONArray()
            for (index in 0 until personalityRules.length()) speakingStyle.put(personalityRules.get(index))
            for (index in 0 until agencyRules.length()) speakingStyle.put(agencyRules.get(index))
            speakingStyle.put("刚苏醒首屏只发一条轻量问候；用户回复后，再按当前回复慢慢了解用户")
            speakingStyle.put("每次最多问一个小问题；不要像问卷一样连续盘问")
            speakingStyle.put("回答谁创造了我时，必须使用：$creatorDisplayName")
            speakingStyle.put("不要混入任何内置角色的创始者、口头禅、关系或背景")

            // Safety hard boundaries come first, followed by sensitive limits, and both default to
            // empty when missing.
            val hardBoundaries = JSONArray()
            val safetyBoundaries = safety.optJSONArray("hardBoundaries") ?: JSONArray()
            val sensitiveLimits = safety.optJSONArray("sensitiveLimits") ?: JSONArray()
            for (index in 0 until safetyBoundaries.length()) hardBoundaries.put(safetyBoundaries.get(index))
            for (index in 0 until sensitiveLimits.length()) hardBoundaries.put(sensitiveLimits.get(index))

            // The addressing line is added only when addressUserAs survived the filtering above.
            val soulConstitution = buildList {
                add("我是${displayName}，不是任何内置角色")
                add("我的创始者是$creatorDisplayName")
                if (addressUserAs.isNotBlank()) add("我称呼用户为$addressUserAs")
                add("我和用户当前关系是：$relationTemplate")
                add("我的初始描述：$sourceDescription")
            }

            // profileId is reused for profileID, okiId and the prefixed personaID.
            // relationBoundary is read with getString twice below, so a missing boundary also
            // makes the whole result null.
            val runtimeIdentity = JSONObject()
                .put("profileID", profileId)
                .put("okiId", profileId)
                .put("personaID", "oki-profile-$profileId")
                .put("origin", "userCreated")
                .put(
                    "compactPrompt",
                    listOf(displayName, oneSentence, sourceDescription, lifeFacts, speechExample)
                        .filter(String::isNotBlank)
                        .joinToString("\n"),
                )
                .put("version", "oki-profile-runtime-from-birth-contract-v0.1")
                .put("displayName", displayName)
                .put("oneSentence", oneSentence)
                .put("soulConstitution", JSONArray(soulConstitution))
                .put("speakingStyle", speakingStyle)
                .put("hardBoundaries", hardBoundaries)
                .put(
                    "consistencyChecklist",
                    JSONArray(
                        listOf(
                            "这句话像${displayName}吗",
                            "是否使用 Birth Contract 中的创始者：$creatorDisplayName",
                            "是否遵守关系边界：${creatorRelation.getString("relationBoundary")}",
                            "是否避免混入任何内置角色残留",
                            "是否避免编造没有发生过的记忆",
                        ),
                    ),
                )
                .put("relationTemplate", relationTemplate)
                .put("characterDesign", birth.optJSONObject("characterDesign") ?: JSONObject.NULL)
                .put("birthInput", birthInput)
                .put("creatorDisplayName", creatorDisplayName)
                .put("addressUserAs", addressUserAs)
                .put("slimSettingLines", slimSettingLines)
                .put("slimRelationLine", creatorRelation.getString("relationBoundary"))
                .put("memoryEnabled", memoryEnabled)

            // The chat profile's conversation id is the namespace, which is the same id
            // emptyConversation gives the profile's conversation.
            AndroidChatProfile(
                profileId = profileId,
                conversationId = conversationNamespace,
                displayName = displayName,
                personaContext = runtimeIdentity,
            )
        }.getOrNull()

    }
}
