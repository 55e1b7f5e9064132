/*
 * Holds reminder items; urgentCount defaults to items with three or fewer days left.
 */
package cn.fenroren.okichat.android

data class AndroidCycleReminderCardState(
    val items: List<AndroidCycleReminderItem>,
    val urgentCount: Int = items.count { it.remainingDays <= 3 }
)
