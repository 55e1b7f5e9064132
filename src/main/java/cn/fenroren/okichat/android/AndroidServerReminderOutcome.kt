/*
 * Server reminder result: a scheduled item with permission and already-handled flags, or a failure
 * code saying whether the item was stored.
 */
package cn.fenroren.okichat.android

sealed interface AndroidServerReminderOutcome {
    data class Scheduled(
        val item: AndroidNotebookItem,
        val notificationPermissionRequired: Boolean,
        val alreadyHandled: Boolean = false,
    ) : AndroidServerReminderOutcome
    data class Failure(
        val code: String,
        val itemStored: Boolean,
    ) : AndroidServerReminderOutcome
}
