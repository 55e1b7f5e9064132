/*
 * Delivery modes for reminders, each with its string value for transmission.
 */
package cn.fenroren.okichat.android

enum class AndroidReminderDeliveryMode(val wireValue: String) {
    ALARM("alarm"),
    NOTIFICATION("notification")
}
