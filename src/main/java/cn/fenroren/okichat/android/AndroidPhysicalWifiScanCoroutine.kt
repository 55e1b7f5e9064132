/*
 * Scans nearby Wi-Fi networks on the IO dispatcher, publishes their names to shared state, and
 * fills the SSID field when it is blank.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun scanWifi(
    context: Context,
    scannedWifiList: MutableState<List<String>>,
    wifiSsid: MutableState<String>,
) {
    val list = withContext(Dispatchers.IO) {
        AndroidPhysicalSoftApClient.scanNetworksSync(context)
    }
    // The list is assigned after withContext returns, so the state is written on the caller's
    // dispatcher.
    scannedWifiList.value = list
    // 便民优化：如果输入框为空且扫到了网络，自动填入第一个
    if (wifiSsid.value.isBlank() && list.isNotEmpty()) {
        wifiSsid.value = list.first()
    }
}
