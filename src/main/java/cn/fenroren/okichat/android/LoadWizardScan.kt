/*
 * Scans networks on the IO dispatcher, publishes the list, preselects the first entry when no SSID
 * is set, then shows a hint naming the expected hotspot or clears the step error.
 */
package cn.fenroren.okichat.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadWizardScan(
  stepError: (String?) -> Unit,
  wifiSsid: () -> String,
  setWifiSsid: (String) -> Unit,
  expectedHotspotSsid: String?,
  setScannedWifiList: (List<String>) -> Unit,
  context: android.content.Context,
) {
  val scanned = withContext(Dispatchers.IO) {
    scanAndroidPhysicalNetworks(context)
  }
  setScannedWifiList(scanned)
  // Only a blank SSID is filled, so an existing choice is kept.
  if (wifiSsid().isBlank() && scanned.isNotEmpty()) {
    setWifiSsid(scanned.first())
  }
  if (scanned.isEmpty()) {
    stepError(
      "暂未检测到实体热点响应，请先在 WLAN 中连接「${expectedHotspotSsid ?: "实体热点"}」后重试。",
    )
  } else {
    stepError(null)
  }
}
