/*
 * Describes one cycle reminder; a new item built without an explicit id gets a fresh random UUID
 * string.
 */
package cn.fenroren.okichat.android

import java.util.UUID

data class AndroidCycleReminderItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val cycleType: String,
    val targetDateEpochMillis: Long,
    val remainingDays: Int,
    val note: String = ""
)
