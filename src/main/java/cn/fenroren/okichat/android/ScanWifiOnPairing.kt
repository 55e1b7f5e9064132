/*
 * Fills Compose state with nearby network names during pairing. If the soft AP is unreachable, it
 * opens the system Wi-Fi panel instead and skips the scan. The reachability check and the scan
 * both run on the IO dispatcher, while the state writes happen back on the caller's context.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun scanWifiOnPairing(
    context: Context,
    scannedWifiList: MutableState<List<String>>,
    wifiSsid: MutableState<String>
) {
    val reachable = withContext(Dispatchers.IO) { isSoftApReachable(context) }
    if (!reachable) {
        AndroidPhysicalSoftApClient.openSystemWifiPanel(context)
        return
    }
    val list = withContext(Dispatchers.IO) {
        AndroidPhysicalSoftApClient.scanNetworksSync(context)
    }
    scannedWifiList.value = list
    // Preselect the first scanned network when no SSID has been chosen yet
    if (wifiSsid.value.isBlank() && list.isNotEmpty()) {
        wifiSsid.value = list.first()
    }
}
