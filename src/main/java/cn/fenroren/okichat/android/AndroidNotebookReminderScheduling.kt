/*
 * Declares how notebook code schedules one task reminder and cancels one task's or a whole
 * profile's reminders.
 */
package cn.fenroren.okichat.android

internal interface AndroidNotebookReminderScheduling {
    fun schedule(
        item: AndroidNotebookItem,
        accountId: String,
        okiName: String,
    ): AndroidNotebookReminderScheduleResult

    fun cancel(item: AndroidNotebookItem, accountId: String): Boolean

    fun cancelProfile(accountId: String, profileId: String): Boolean
}
