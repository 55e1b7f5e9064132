/*
 * Holds one stored notebook reminder, keyed by account, profile and task ids.
 */
package cn.fenroren.okichat.android

data class AndroidNotebookReminderRegistration(
    val accountId: String,
    val profileId: String,
    val taskId: String,
    val okiName: String,
    val title: String,
    val reminderAtEpochMillis: Long,
)
