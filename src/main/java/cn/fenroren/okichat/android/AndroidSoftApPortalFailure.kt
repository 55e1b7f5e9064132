/*
 * Failure kinds when talking to the device over its Wi-Fi hotspot, each carrying user-facing text.
 */
package cn.fenroren.okichat.android

enum class AndroidSoftApPortalFailure(val userMessage: String) {
    OFFLINE("手机现在不在实体热点上，读不到实体"),
    UNREADABLE("实体没有回话，请确认手机仍连在实体热点上"),
    REJECTED("实体没有接受这组 Wi-Fi 信息，请检查名称和密码"),
    SILENT("实体暂时没有回应，请确认手机仍连在实体热点上，再试一次"),
}
