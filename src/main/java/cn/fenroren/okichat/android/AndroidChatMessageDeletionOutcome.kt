/*
 * Result of a message deletion: the removed message with the remaining list, or one of two failure
 * markers.
 */
package cn.fenroren.okichat.android

sealed interface AndroidChatMessageDeletionOutcome {
    data class Deleted(
        val removed: AndroidChatMessage,
        val messages: List<AndroidChatMessage>
    ) : AndroidChatMessageDeletionOutcome

    data object NotFound : AndroidChatMessageDeletionOutcome
    data object PersistenceFailed : AndroidChatMessageDeletionOutcome
}
