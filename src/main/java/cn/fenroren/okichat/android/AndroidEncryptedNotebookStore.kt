/*
 * Keeps one profile's notebook items as a single encrypted blob, keyed by the normalized account
 * ID and the profile ID, plus a second blob holding the digest of the last imported restore
 * snapshot. Every public operation is synchronized on the store. Each mutation reads the full
 * list, checks it, and writes the whole list back through save, which confirms the write by
 * reading it again. A failed read or decode makes loadOrNull return null, and add, upsert and
 * importRestore treat that as a failure. load instead reports it as an empty list.
 */
package cn.fenroren.okichat.android

import android.content.Context

class AndroidEncryptedNotebookStore private constructor(
    accountId: String,
    private val profileId: String,
    private val encryptedStore: EncryptedBlobStore,
) : AndroidNotebookStoring {
    constructor(context: Context, accountId: String, profileId: String) : this(
        accountId = accountId,
        profileId = profileId,
        encryptedStore = AndroidEncryptedFileStore(
            context,
            "cn.fenroren.okichat.android.notebook.aes-v1",
            "okichat_notebook_v1",
        ),
    )

    /**
     * The extra defaulted Unit parameter gives this constructor a signature distinct from the
     * private primary one, so module code can inject its own EncryptedBlobStore.
     */
    internal constructor(
        accountId: String,
        profileId: String,
        encryptedStore: EncryptedBlobStore,
        testOnly: Unit = Unit,
    ) : this(accountId, profileId, encryptedStore)

    /**
     * If normalizeAccountId returns null, error throws IllegalStateException, so no store is built
     * with an unusable key.
     */
    private val normalizedAccountId = normalizeAccountId(accountId) ?: error("Invalid account ID")
    private val storageKey = "notebook:$normalizedAccountId:$profileId"
    private val restoreImportKey: String get() = "$storageKey:restore-import"

    @Synchronized
    override fun load(): List<AndroidNotebookItem> = loadOrNull().orEmpty()

    /**
     * runCatching turns any exception from reading, UTF-8 conversion or decoding into null. A
     * missing blob, or a null decode result, becomes an empty list through orEmpty.
     */
    private fun loadOrNull(): List<AndroidNotebookItem>? = runCatching {
        encryptedStore.read(storageKey)
            ?.let { String(it, Charsets.UTF_8) }
            ?.let { AndroidNotebookStoreCodec.decode(it, profileId) }
            .orEmpty()
    }.getOrNull()

    @Synchronized
    override fun add(item: AndroidNotebookItem): AndroidNotebookMutationOutcome {
        if (!valid(item)) return AndroidNotebookMutationOutcome.Failure("NOTEBOOK_ITEM_INVALID")
        val current = loadOrNull() ?: return AndroidNotebookMutationOutcome.Failure("NOTEBOOK_WRITE_FAILED")
        // If an item with the same id is already stored, that stored item is returned as Saved
        // without a write, so repeated adds are idempotent.
        current.firstOrNull { it.id == item.id }?.let { return AndroidNotebookMutationOutcome.Saved(it) }
        if (item.kind == AndroidNotebookKind.EVENT && current.count { it.kind == AndroidNotebookKind.EVENT } >= 30) {
            return AndroidNotebookMutationOutcome.Failure("NOTEBOOK_EVENT_LIMIT")
        }
        // Cancelled tasks are neither counted nor limited. With 8 open tasks, a new open task is
        // rejected, but a new cancelled task is accepted.
        if (item.kind == AndroidNotebookKind.TASK && item.taskStatus != AndroidNotebookTaskStatus.CANCELLED &&
            current.count { it.kind == AndroidNotebookKind.TASK && it.taskStatus != AndroidNotebookTaskStatus.CANCELLED } >= 8
        ) {
            return AndroidNotebookMutationOutcome.Failure("NOTEBOOK_TASK_LIMIT")
        }
        return if (save(current + item)) AndroidNotebookMutationOutcome.Saved(item)
        else AndroidNotebookMutationOutcome.Failure("NOTEBOOK_WRITE_FAILED")
    }

    @Synchronized
    override fun upsert(item: AndroidNotebookItem): Boolean {
        if (!valid(item)) return false
        val current = loadOrNull() ?: return false
        // Replaces any item with the same id, and skips the event and task limits that add
        // enforces.
        return save(current.filterNot { it.id == item.id } + item)
    }

    @Synchronized
    override fun delete(itemId: String): AndroidNotebookItem? {
        // Uses load, so an unreadable store looks empty and the call returns null.
        val current = load()
        val removed = current.firstOrNull { it.id == itemId } ?: return null
        return if (save(current.filterNot { it.id == itemId })) removed else null
    }

    @Synchronized
    override fun markTaskReminded(itemId: String): Boolean {
        val current = load()
        val task = current.firstOrNull { it.id == itemId && it.kind == AndroidNotebookKind.TASK } ?: return false
        if (task.taskStatus == AndroidNotebookTaskStatus.REMINDED) return true
        return save(current.map { if (it.id == itemId) it.copy(taskStatus = AndroidNotebookTaskStatus.REMINDED) else it })
    }

    /**
     * Succeeds only if both removals succeed and a read-back shows both blobs gone. If the first
     * removal fails, && skips the rest.
     */
    @Synchronized
    override fun clear(): Boolean = encryptedStore.remove(storageKey) &&
        encryptedStore.remove(restoreImportKey) &&
        load().isEmpty() &&
        encryptedStore.read(restoreImportKey) == null

    @Synchronized
    fun importRestore(items: List<AndroidNotebookItem>, snapshotDigest: String): Boolean {
        if (snapshotDigest.isBlank()) return false
        val digest = snapshotDigest.toByteArray(Charsets.UTF_8)
        val existingDigest = encryptedStore.read(restoreImportKey)
        // Re-importing the same snapshot digest returns true without touching the items.
        if (existingDigest != null && existingDigest.contentEquals(digest)) return true
        val incoming = items.filter(::valid)
        val current = loadOrNull() ?: return false
        // Items already stored locally take precedence over restored ones with the same id.
        val currentIds = current.map { it.id }.toSet()
        val merged = incoming.filterNot { it.id in currentIds } + current
        // The digest is written only after the items are saved. If the save fails, the digest
        // stays unchanged and a retry imports again.
        return save(merged) &&
            encryptedStore.writeVerified(restoreImportKey, digest) &&
            encryptedStore.read(restoreImportKey)?.contentEquals(digest) == true
    }

    private fun save(items: List<AndroidNotebookItem>): Boolean {
        // Keeps the 240 items with the newest createdAtEpochMillis. For example, with 241 items
        // the oldest is dropped without any error.
        val bounded = items.sortedByDescending { it.createdAtEpochMillis }.take(MAX_ITEMS)
        val bytes = AndroidNotebookStoreCodec.encode(bounded).toByteArray(Charsets.UTF_8)
        // The read-back must equal the bounded list, so a write that decodes to something
        // different counts as failed.
        return encryptedStore.writeVerified(storageKey, bytes) && load() == bounded
    }

    /**
     * A task also needs both a status and a reminder time. Other kinds only need the id, title and
     * length checks.
     */
    private fun valid(item: AndroidNotebookItem): Boolean = item.profileId == profileId &&
        item.id.isNotBlank() &&
        item.id.length <= 200 &&
        item.title.isNotBlank() &&
        item.title.length <= 2_000 &&
        item.body.length <= 2_000 &&
        (
            item.kind != AndroidNotebookKind.TASK ||
                (item.taskStatus != null && item.reminderAtEpochMillis != null)
            )

    private companion object { const val MAX_ITEMS = 240 }
}
