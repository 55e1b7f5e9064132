/*
 * Models the possible results of trying to join a physical hotspot and turns each into text for
 * the user. Success cases give an empty string, and failure cases either carry their own reason or
 * build a hint from the SSID.
 */
package cn.fenroren.okichat.android

sealed interface AndroidHotspotJoinOutcome {
    data object Joined : AndroidHotspotJoinOutcome
    data object AlreadyConnected : AndroidHotspotJoinOutcome
    data class Unsupported(val reason: String) : AndroidHotspotJoinOutcome
    data class DeniedOrUnavailable(val reason: String = "未完成实体热点连接") : AndroidHotspotJoinOutcome
    data object TimedOut : AndroidHotspotJoinOutcome
    data class Failed(val reason: String) : AndroidHotspotJoinOutcome

    fun userMessage(ssid: String?): String = when (this) {
        Joined, AlreadyConnected -> ""
        is Unsupported -> reason
        is DeniedOrUnavailable -> {
            // A null or whitespace-only SSID falls back to the generic prompt with no network
            // name. For example, "  Cam01 " is trimmed to "Cam01" and quoted in the message.
            val name = ssid?.trim().orEmpty()
            if (name.isNotEmpty()) "请在系统 WLAN 列表中点击连接「$name」，连上后将自动返回。"
            else "请在系统 WLAN 列表中连接实体热点，连上后将自动返回。"
        }
        TimedOut -> "连接实体热点超时，请确认实体处于配网状态并靠近手机后重试。"
        is Failed -> reason
    }
}
