/*
 * Outcome of a scheduling attempt, with permission state and an optional error code.
 */
package cn.fenroren.okichat.android

internal data class AndroidNotebookReminderScheduleResult(
    val scheduled: Boolean,
    val notificationPermissionGranted: Boolean,
    val errorCode: String? = null,
)
