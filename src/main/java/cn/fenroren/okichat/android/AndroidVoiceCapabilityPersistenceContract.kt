/*
 * Saves a generated message to the chat transcript and then its attachment items to the notebook,
 * as one unit. The transcript is written first, and each notebook item is upserted in turn. If an
 * upsert fails, the items already written are deleted, the previous transcript is restored and the
 * result is false. Any failed step returns false.
 */
package cn.fenroren.okichat.android

internal object AndroidVoiceCapabilityPersistenceContract {
    fun persistGeneratedMessage(
        profileId: String,
        message: AndroidChatMessage,
        attachments: List<AndroidChatAttachment>,
        source: AndroidNotebookSource,
        conversationStore: ChatMessageStore,
        notebookStore: AndroidNotebookStoring,
    ): Boolean {
        val previous = conversationStore.load()
        // Reusing an existing id replaces that message in place instead of appending a duplicate.
        val updated = if (previous.any { it.id == message.id }) {
            previous.map { existing -> if (existing.id == message.id) message else existing }
        } else {
            previous + message
        }
        if (!conversationStore.save(updated)) return false
        val deferred = conversationStore is AndroidEncryptedChatStore
        // The encrypted store's pending writes are flushed synchronously so the saved transcript
        // is written out before notebook writes start.
        if (deferred) AndroidEncryptedChatStore.flushPendingWritesSync()
        val items = AndroidNotebookContract.attachmentItems(profileId, message, attachments, source)
        val written = mutableListOf<AndroidNotebookItem>()
        items.forEach { item ->
            if (!notebookStore.upsert(item)) {
                // Roll back the notebook items written so far and the transcript.
                written.forEach { notebookStore.delete(it.id) }
                // Restores the transcript as loaded before this call.
                conversationStore.save(previous)
                if (deferred) AndroidEncryptedChatStore.flushPendingWritesSync()
                return false
            }
            written += item
        }
        return true
    }
}
