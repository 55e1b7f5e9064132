package cn.fenroren.okichat.android

internal enum class AndroidReminderDeliveryMode(val wireValue: String) {
    ALARM("alarm"),
    NOTIFICATION("notification")
}
