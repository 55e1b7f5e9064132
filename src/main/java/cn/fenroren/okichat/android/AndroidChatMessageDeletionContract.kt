/*
 * Removes a message by id and reports success only after the caller's persist callback accepts the
 * shortened list.
 */
package cn.fenroren.okichat.android

object AndroidChatMessageDeletionContract {
    fun commit(
        messageId: String,
        current: List<AndroidChatMessage>,
        persist: (List<AndroidChatMessage>) -> Boolean
    ): AndroidChatMessageDeletionOutcome {
        // An unknown id returns NotFound before persist is ever called.
        val removed = current.firstOrNull { it.id == messageId }
            ?: return AndroidChatMessageDeletionOutcome.NotFound
        // This drops every entry sharing the id, not just the first.
        val updated = current.filterNot { it.id == messageId }
        return if (persist(updated)) {
            AndroidChatMessageDeletionOutcome.Deleted(removed, updated)
        } else {
            AndroidChatMessageDeletionOutcome.PersistenceFailed
        }
    }
}
