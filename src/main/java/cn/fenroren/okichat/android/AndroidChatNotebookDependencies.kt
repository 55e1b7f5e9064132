/*
 * Groups the account, storage, remote, attachment, reminder and event services that notebook chat
 * code receives together. The continuity callback defaults to doing nothing.
 */
package cn.fenroren.okichat.android

internal data class AndroidChatNotebookDependencies(
    val accountId: String,
    val store: AndroidNotebookStoring,
    val remoteService: AndroidNotebookRemoteServing,
    val fileStore: AndroidChatAttachmentFileStore,
    val reminderScheduler: AndroidNotebookReminderScheduling,
    val eventBuffer: AndroidNotebookEventBuffer,
    val deviceName: String,
    val onContinuityChanged: () -> Unit = {}
)
