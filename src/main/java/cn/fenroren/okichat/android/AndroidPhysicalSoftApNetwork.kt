/*
 * Holds one SSID from a SoftAP scan, with its signal strength and auth mode.
 */
package cn.fenroren.okichat.android

/**
 * 物理 SoftAP 扫描结果一项。
 */
data class AndroidPhysicalSoftApNetwork(
    val ssid: String,
    val rssi: Int = -55,
    /** 0=开放 */
    val authmode: Int = 3
) {
    val isOpen: Boolean get() = authmode == 0
    /**
     * For example, -55 gives 3 bars, -60 gives 2 and -71 gives 1.
     */
    val bars: Int
        get() = when {
            rssi >= -55 -> 3
            rssi >= -70 -> 2
            else -> 1
        }
}
