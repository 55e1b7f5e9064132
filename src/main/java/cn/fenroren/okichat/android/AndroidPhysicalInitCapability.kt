/*
 * Holds one device init capability and turns its protocol fields into a user-facing status label.
 * Unknown versions or components are shown as needing an app update.
 */
package cn.fenroren.okichat.android

data class AndroidPhysicalInitCapability(
    val id: String,
    val version: Int = 1,
    val title: String,
    val component: String = "progress",
    val availability: String = "supported",
    val required: Boolean = true,
    val status: String = "pending",
    val reason: String? = null,
) {
    /**
     * Only version 1 with one of the listed components counts. For example, camera at version 2 is
     * not understood.
     */
    val understood: Boolean
        get() = version == 1 && component in setOf(
            "device_info",
            "device_status",
            "progress",
            "gyro_toggle",
            "servo_toggle",
            "wake_editor",
            "location_editor",
            "chat_sync",
            "camera",
        )

    val statusText: String
        get() = when {
            !understood -> "需要更新 App"
            status == "ready" -> "已确认"
            status == "planned" && reason == "app_control_not_connected" -> "App 控制尚未接入"
            status == "planned" -> "功能接入待确认"
            status == "unsupported" -> "无此硬件"
            status == "offline" -> "等待实体重新联网"
            status == "mismatch" -> "设备能力与型号配置不一致"
            status == "incompatible" -> "设备协议需要更新"
            status == "failed" -> "执行异常，等待恢复"
            else -> "等待实体确认"
        }
}
