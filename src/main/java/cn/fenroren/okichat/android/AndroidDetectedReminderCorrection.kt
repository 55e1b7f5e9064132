/*
 * A detected reminder correction with raw text, a normalized title, and an optional epoch-millis
 * time and delivery mode.
 */
package cn.fenroren.okichat.android

data class AndroidDetectedReminderCorrection(
    val rawText: String,
    val normalizedTitle: String,
    val reminderAtEpochMillis: Long?,
    val deliveryMode: AndroidReminderDeliveryMode?,
)
